/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class DecryptRequestEx {
    private SobjectDescriptor key;
    private ObjectType alg;
    private byte[] cipher;
    private CryptMode mode;
    private byte[] iv;
    private byte[] tag;

    public DecryptRequestEx key(SobjectDescriptor key) {
        this.key = key;
        return this;
    }

    public SobjectDescriptor getKey() {
        return key;
    }

    public DecryptRequestEx alg(ObjectType alg) {
        this.alg = alg;
        return this;
    }

    public ObjectType getAlg() {
        return alg;
    }

    public DecryptRequestEx cipher(byte[] cipher) {
        this.cipher = cipher;
        return this;
    }

    public byte[] getCipher() {
        return cipher;
    }

    public DecryptRequestEx mode(CryptMode mode) {
        this.mode = mode;
        return this;
    }

    public CryptMode getMode() {
        return mode;
    }

    public DecryptRequestEx iv(byte[] iv) {
        this.iv = iv;
        return this;
    }

    public byte[] getIv() {
        return iv;
    }

    public DecryptRequestEx tag(byte[] tag) {
        this.tag = tag;
        return this;
    }

    public byte[] getTag() {
        return tag;
    }

    public void setCipher(byte[] cipher) {
        this.cipher = cipher;
    }

    public void setTag(byte[] tag) {
        this.tag = tag;
    }
}
