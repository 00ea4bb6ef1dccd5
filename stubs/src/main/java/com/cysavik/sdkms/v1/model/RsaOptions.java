/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

import java.util.List;

public class RsaOptions {
    private List<RsaEncryptionPolicy> encryptionPolicy;
    private List<RsaSignaturePolicy> signaturePolicy;

    public RsaOptions encryptionPolicy(List<RsaEncryptionPolicy> encryptionPolicy) {
        this.encryptionPolicy = encryptionPolicy;
        return this;
    }

    public RsaOptions signaturePolicy(List<RsaSignaturePolicy> signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
        return this;
    }
}
