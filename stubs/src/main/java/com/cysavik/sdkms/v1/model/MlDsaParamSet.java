/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public enum MlDsaParamSet {
    MLDSA44, MLDSA65, MLDSA87;

    public String getValue() {
        return name();
    }
}
