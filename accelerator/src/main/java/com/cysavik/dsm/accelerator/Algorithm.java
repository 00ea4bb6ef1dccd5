/*
 * Names of key algorithms, sent by enum constant name as the "alg" field of a decrypt request.
 */
package com.cysavik.dsm.accelerator;

public enum Algorithm {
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
}
