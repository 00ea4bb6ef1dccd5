/*
 * Stored object type names; Sobject converts the reply's "obj_type" text with valueOf, so the text
 * must match a constant exactly.
 */
package com.cysavik.dsm.accelerator;

public enum ObjectType {
    AES,
    DES,
    DES3,
    RSA,
    DSA,
    EC,
    LMS,
    HMAC,
    LEDABETA,
    ROUND5BETA,
    PBE,
    SECRET,
    OPAQUE,
    CERTIFICATE,
}
