/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class EncryptRequestEx {
    private SobjectDescriptor key;
    private ObjectType alg;
    private byte[] plain;
    private CryptMode mode;
    private byte[] iv;
    private byte[] ad;
    private Integer tagLen;

    public EncryptRequestEx key(SobjectDescriptor key) {
        this.key = key;
        return this;
    }

    public SobjectDescriptor getKey() {
        return key;
    }

    public EncryptRequestEx alg(ObjectType alg) {
        this.alg = alg;
        return this;
    }

    public ObjectType getAlg() {
        return alg;
    }

    public EncryptRequestEx plain(byte[] plain) {
        this.plain = plain;
        return this;
    }

    public byte[] getPlain() {
        return plain;
    }

    public EncryptRequestEx mode(CryptMode mode) {
        this.mode = mode;
        return this;
    }

    public CryptMode getMode() {
        return mode;
    }

    public EncryptRequestEx iv(byte[] iv) {
        this.iv = iv;
        return this;
    }

    public byte[] getIv() {
        return iv;
    }

    public EncryptRequestEx ad(byte[] ad) {
        this.ad = ad;
        return this;
    }

    public byte[] getAd() {
        return ad;
    }

    public EncryptRequestEx tagLen(Integer tagLen) {
        this.tagLen = tagLen;
        return this;
    }

    public Integer getTagLen() {
        return tagLen;
    }
}
