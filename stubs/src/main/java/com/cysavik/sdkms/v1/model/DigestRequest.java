/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class DigestRequest {
    private DigestAlgorithm alg;
    private byte[] data;

    public DigestAlgorithm getAlg() {
        return alg;
    }

    public void setAlg(DigestAlgorithm alg) {
        this.alg = alg;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
