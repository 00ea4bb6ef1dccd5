/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class DigestResponse {
    private final byte[] digest;

    public DigestResponse(byte[] digest) {
        this.digest = digest;
    }

    public byte[] getDigest() {
        return digest;
    }
}
