/*
 * Holds shared constants for the provider: padding and cipher mode names, block and key sizes,
 * session error messages, key encoding format names and key type labels. All members are static,
 * so they are read without creating an instance.
 */
package com.cysavik.sdkms.jce.provider.constants;

import java.util.Arrays;
import java.util.List;

public class ProviderConstants {

	public static final String NOPADDING = "NOPADDING";
	public static final String PKCS5PADDING = "PKCS5PADDING";
	public static final String OAEPPADDING = "OAEPPADDING";
	/**
	 * AES key lengths in bytes: 16, 24 and 32 bytes give 128, 192 and 256 bit keys.
	 */
	public static final int AES_KEYSIZES [] ={16, 24, 32};
	public static final int AES_BLOCK_SIZE = 16;	
	public static final int DES_BLOCK_SIZE = 8;
	/**
	 * Sizes here are in bits; 168 is three 56-bit DES keys.
	 */
	public static final int DES_KEYSIZE = 56;
	public static final int DES3_KEYSIZE = 168;
	/**
	 * Unlike the other members this one is not final, so any code can reassign it at run time.
	 */
	public static int GCM_IV_LEN = 12;
	public static final String ECB = "ECB";
	public static final String CBC = "CBC";
	public static final String CFB = "CFB";
	public static final String OFB = "OFB";
	public static final String CTR = "CTR";
	public static final String GCM = "GCM";
	public static final String CCM = "CCM";
	public static final String FPE = "FPE";
	public static final String FF1 = "FF1";
	public static final String INVALID_SESSION = "Session does not exist";
	public static final String EXPIRED_SESSION = "Session has expired";
	public static final String X509_KEY_FORMAT = "X.509";
	public static final String PKCS8_KEY_FORMAT = "PKCS#8";
	public static final String TRANSIENT_KEYTYPE = "Transient";
	public static final String PERSISTENT_KEYTYPE = "Persistent";
	public static final List<Integer> VALID_GROUPID_LENGTH = Arrays.<Integer>asList(32, 36);


}
