/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

/** RSA signature padding: PSS when PSS is set, else PKCS#1 v1.5. */
public class SignatureMode {
    private Object pkCS1V15;
    private RsaSignaturePaddingPSS pss;

    public void setPkCS1V15(Object pkCS1V15) {
        this.pkCS1V15 = pkCS1V15;
    }

    public RsaSignaturePaddingPSS getPSS() {
        return pss;
    }

    public void setPSS(RsaSignaturePaddingPSS pss) {
        this.pss = pss;
    }
}
