/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public enum CryptMode {
    ECB, CBC, CBCNOPAD, GCM, CCM, PKCS1_V15, OAEP_MGF1_SHA1, OAEP_MGF1_SHA256, OAEP_MGF1_SHA384, OAEP_MGF1_SHA512;

    public String getValue() {
        return name();
    }

    /** The mode of the given name; an unknown one raises IllegalArgumentException. */
    public static CryptMode fromValue(String value) {
        return valueOf(value.toUpperCase());
    }
}
