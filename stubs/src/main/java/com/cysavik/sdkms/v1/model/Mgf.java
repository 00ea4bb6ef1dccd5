/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class Mgf {
    private MgfMgf1 mgf1;

    public Mgf mgf1(MgfMgf1 mgf1) {
        this.mgf1 = mgf1;
        return this;
    }

    public MgfMgf1 getMgf1() {
        return mgf1;
    }
}
