package com.cysavik.sdkms.jce.provider.constants;

import com.cysavik.sdkms.v1.model.DigestAlgorithm;

/**
 * Maps a JCA digest name to the digest algorithm model used by the service client.
 */
public enum DigestAlgorithms {

	SHA1("SHA1", DigestAlgorithm.SHA1),
	SHA256("SHA-256", DigestAlgorithm.SHA256),
	SHA384("SHA-384", DigestAlgorithm.SHA384),
	SHA512("SHA-512", DigestAlgorithm.SHA512),
	STREEBOG256("Streebog-256",DigestAlgorithm.STREEBOG256),
	STREEBOG512("Streebog-512",DigestAlgorithm.STREEBOG512);

	private final String key;

	private final DigestAlgorithm value;

	private DigestAlgorithms(String key, DigestAlgorithm value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public DigestAlgorithm getValue() {
		return value;
	}

	/**
	 * Returns DigestAlgorithms for a given input string (case-insensitive), or null if none matches.
	 * Input string must be a digest algorithm name.
	 */
	public static DigestAlgorithms getByKey(String key) {
		for (DigestAlgorithms current : DigestAlgorithms.values()) {
			if (current.key.equalsIgnoreCase(key)) {
				return current;
			}
		}
		return null;
	}


}
