/*
 * PSS parameters made of an optional mask generation function; setMgf returns this so calls can be
 * chained.
 */
package com.cysavik.dsm.accelerator;

public class RsaSignaturePaddingPSS {

    private Mgf mgf;

    public RsaSignaturePaddingPSS() {
        this.mgf = null;
    }

    public Mgf getMgf() {
        return mgf;
    }

    public RsaSignaturePaddingPSS setMgf(Mgf mgf) {
        this.mgf = mgf;
        return this;
    }
}
