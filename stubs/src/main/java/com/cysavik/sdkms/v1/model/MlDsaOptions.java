/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class MlDsaOptions {
    private MlDsaParamSet paramSet;

    public MlDsaParamSet getParamSet() {
        return paramSet;
    }

    public void setParamSet(MlDsaParamSet paramSet) {
        this.paramSet = paramSet;
    }
}
