/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public enum EllipticCurve {
    SECP192K1, SECP224K1, SECP256K1, NISTP192, NISTP224, NISTP256, NISTP384, NISTP521, GOST256A, ED25519, X25519, X448;
}
