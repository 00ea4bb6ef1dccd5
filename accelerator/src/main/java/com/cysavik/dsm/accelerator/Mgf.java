/*
 * Mask generation function choice for PSS padding; MGF1 is the only variant and stays null until
 * set, with a chaining setter.
 */
package com.cysavik.dsm.accelerator;

public class Mgf {

    private MgfMgf1 mgf1;

    public Mgf() {
        this.mgf1 = null;
    }

    public MgfMgf1 getMgf1() {
        return mgf1;
    }

    public Mgf setMgf1(MgfMgf1 mgf1) {
        this.mgf1 = mgf1;
        return this;
    }
}
