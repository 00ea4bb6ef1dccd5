/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class SignRequestEx {
    private SobjectDescriptor key;
    private DigestAlgorithm hashAlg;
    private byte[] hash;
    private byte[] data;
    private SignatureMode mode;

    public SignRequestEx key(SobjectDescriptor key) {
        this.key = key;
        return this;
    }

    public SobjectDescriptor getKey() {
        return key;
    }

    public SignRequestEx hashAlg(DigestAlgorithm hashAlg) {
        this.hashAlg = hashAlg;
        return this;
    }

    public DigestAlgorithm getHashAlg() {
        return hashAlg;
    }

    public SignRequestEx hash(byte[] hash) {
        this.hash = hash;
        return this;
    }

    public byte[] getHash() {
        return hash;
    }

    public SignRequestEx data(byte[] data) {
        this.data = data;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public SignRequestEx mode(SignatureMode mode) {
        this.mode = mode;
        return this;
    }

    public SignatureMode getMode() {
        return mode;
    }
}
