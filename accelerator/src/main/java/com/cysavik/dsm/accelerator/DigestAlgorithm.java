/*
 * Digest algorithm constants, each paired with a spelling kept in value.
 */
package com.cysavik.dsm.accelerator;

public enum DigestAlgorithm {
    BLAKE2B256("Blake2b256"),
    BLAKE2B384("Blake2b384"),
    BLAKE2B512("Blake2b512"),
    BLAKE2S256("Blake2s256"),
    RIPEMD160("RIPEMD160"),
    SHA1("SHA1"),
    SHA256("SHA256"),
    SHA384("SHA384"),
    SHA512("SHA512"),
    SHA3_224("SHA3_224"),
    SHA3_256("SHA3_256"),
    SHA3_384("SHA3_384"),
    SHA3_512("SHA3_512"),
    SSL3("Ssl3"),
    STREEBOG256("Streebog256"),
    STREEBOG512("Streebog512"),
    ;

    String value;

    DigestAlgorithm(String algorithm) {
        value = algorithm;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches case-insensitively against value, not the constant name, so "sha256" and "SHA256"
     * both give SHA256; an unknown key returns null.
     */
    public static DigestAlgorithm getByKey(String key) {
        for (DigestAlgorithm current : values()) {
            if (current.value.equalsIgnoreCase(key)) {
                return current;
            }
        }
        return null;
    }
}
