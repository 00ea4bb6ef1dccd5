/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class DecryptResponse {
    private final byte[] plain;

    public DecryptResponse(byte[] plain) {
        this.plain = plain;
    }

    public byte[] getPlain() {
        return plain;
    }
}
