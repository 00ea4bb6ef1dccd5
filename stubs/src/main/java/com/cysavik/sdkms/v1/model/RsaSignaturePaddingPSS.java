/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class RsaSignaturePaddingPSS {
    private Mgf mgf;

    public RsaSignaturePaddingPSS mgf(Mgf mgf) {
        this.mgf = mgf;
        return this;
    }

    public Mgf getMgf() {
        return mgf;
    }
}
