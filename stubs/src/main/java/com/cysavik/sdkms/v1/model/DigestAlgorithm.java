/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public enum DigestAlgorithm {
    SHA1, SHA256, SHA384, SHA512, STREEBOG256, STREEBOG512;

    public String getValue() {
        return name();
    }
}
