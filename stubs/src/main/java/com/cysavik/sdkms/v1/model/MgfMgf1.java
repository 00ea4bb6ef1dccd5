/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class MgfMgf1 {
    private DigestAlgorithm hash;

    public MgfMgf1 hash(DigestAlgorithm hash) {
        this.hash = hash;
        return this;
    }

    public DigestAlgorithm getHash() {
        return hash;
    }
}
