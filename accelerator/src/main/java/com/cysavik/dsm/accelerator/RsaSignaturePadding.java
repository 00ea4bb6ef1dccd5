/*
 * Holds the choice of RSA signature padding: either a PSS configuration or a PKCS#1 v1.5 marker
 * typed as Object. SignRequest and SignatureMode only test whether PSS is null, and they send
 * PKCS1_V15 whenever it is, whatever pkCS1V15 holds.
 */
package com.cysavik.dsm.accelerator;

public class RsaSignaturePadding {

    private Object pkCS1V15;
    private RsaSignaturePaddingPSS PSS;

    public RsaSignaturePadding() {
        this.pkCS1V15 = null;
        this.PSS = null;
    }

    public Object getPkCS1V15() {
        return pkCS1V15;
    }

    public void setPkCS1V15(Object pkCS1V15) {
        this.pkCS1V15 = pkCS1V15;
    }

    public RsaSignaturePaddingPSS getPSS() {
        return PSS;
    }

    public void setPSS(RsaSignaturePaddingPSS PSS) {
        this.PSS = PSS;
    }
}
