/*
 * Cipher mode names, which DecryptRequest writes verbatim into the "mode" field.
 */
package com.cysavik.dsm.accelerator;

public enum CipherMode {
    ECB,
    CBC,
    CBCNOPAD,
    CFB,
    OFB,
    CTR,
    GCM,
    CCM,
    KW,
    KWP,
    FF1,
    FPE,
}
