/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class EncryptResponse {
    private final byte[] cipher;
    private final byte[] iv;
    private final byte[] tag;

    public EncryptResponse(byte[] cipher, byte[] iv, byte[] tag) {
        this.cipher = cipher;
        this.iv = iv;
        this.tag = tag;
    }

    public byte[] getCipher() {
        return cipher;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getTag() {
        return tag;
    }
}
