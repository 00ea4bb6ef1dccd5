/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public enum ObjectType {
    AES, DES, DES3, RSA, DSA, EC, HMAC, CERTIFICATE, MLDSA;

    public String getValue() {
        return name();
    }
}
