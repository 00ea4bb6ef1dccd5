/*
 * Holds the digest for MGF1; SignRequest writes it as "hash" inside "mgf1" only when it is
 * non-null.
 */
package com.cysavik.dsm.accelerator;

public class MgfMgf1 {

    private DigestAlgorithm hash;

    public MgfMgf1() {
        this.hash = null;
    }

    public DigestAlgorithm getHash() {
        return hash;
    }

    public MgfMgf1 setHash(DigestAlgorithm hash) {
        this.hash = hash;
        return this;
    }
}
