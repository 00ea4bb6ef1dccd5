/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

/** A restriction on the RSA encryption paddings a key allows; the stand-in stores it only. */
public class RsaEncryptionPolicy {
}
