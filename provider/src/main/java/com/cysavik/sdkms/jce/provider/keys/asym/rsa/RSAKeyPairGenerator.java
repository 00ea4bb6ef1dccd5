/*
 * Implements the JCA key-pair generator SPI for RSA by asking the key service to create the pair
 * and wrapping the result as public and private key objects. initialize with a
 * SecurityObjectParameterSpec records operations, policies, group and transient flag, then unwraps
 * its inner spec. An RSAKeyGenParameterSpec or a plain int sets the key size, which must lie
 * between 1024 and 16384 bits. generateKeyPair reads these fields, so any non-default setting must
 * be applied through initialize first, and each generateKeyPair call creates a new key on the
 * service.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.rsa;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectParameterSpec;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.RsaEncryptionPolicy;
import com.cysavik.sdkms.v1.model.RsaSignaturePolicy;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.List;

import org.slf4j.LoggerFactory;

public class RSAKeyPairGenerator extends KeyPairGeneratorSpi {
	// key size bounds and default
	static final int KEY_SIZE_MIN = 1024;
	static final int KEY_SIZE_MAX = 16384;
	private static final int KEY_SIZE_DEFAULT = 2048;

	private int keySize;
	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(RSAKeyPairGenerator.class));

	private List<KeyOperations> allowedKeyOperation;
	/**
	 * Keys are transient unless a SecurityObjectParameterSpec sets this otherwise.
	 */
	private boolean isTransientKey = true;
	private RsaEncryptionPolicy rsaEncryptionPolicy;
	private RsaSignaturePolicy rsaSignaturePolicy;
	private String groupId;

	/**
	 * Starts at 2048 bits with no operations, policies or group, so generateKeyPair works without
	 * an explicit initialize call.
	 */
	public RSAKeyPairGenerator() {
		initialize(KEY_SIZE_DEFAULT, null);
	}

	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		LOGGER.debug("RSAKeyPairGenerator: init using params");
		if (params instanceof SecurityObjectParameterSpec) {
			allowedKeyOperation = ((SecurityObjectParameterSpec) params).getAllowedKeyOperations();
			rsaEncryptionPolicy = ((SecurityObjectParameterSpec) params).getEncryptionPolicy();
			rsaSignaturePolicy = ((SecurityObjectParameterSpec) params).getSignaturePolicy();
			groupId = ((SecurityObjectParameterSpec) params).getGroupId();
			isTransientKey = ((SecurityObjectParameterSpec) params).getIsTransientKey();
			// Replaces params with the wrapped spec so the key-size handling below applies to it.
			// A wrapper with no inner spec reaches the null return and keeps the current size.
			params = ((SecurityObjectParameterSpec) params).getParamSpec();
		}
		// A null spec, given directly or unwrapped, changes nothing about the key size.
		if (params == null) {
			return;
		}
		if (params instanceof RSAKeyGenParameterSpec) {
			initialize(((RSAKeyGenParameterSpec) params).getKeysize(), random);
		} else {
			throw new InvalidAlgorithmParameterException(
					"Params must be instance of RSAKeyGenParameterSpec or SecurityObjectParameterSpec");
		}
	}

	@Override
	public void initialize(int keysize, SecureRandom random) {
		LOGGER.debug("RSAKeyPairGenerator: init using keysize " + keysize);
		// Both bounds are inclusive: 1024 and 16384 pass, while 1023 fails. The size is stored
		// only if the logger call returns.
		if (!(KEY_SIZE_MIN <= keysize && keysize <= KEY_SIZE_MAX)) {
			LOGGER.logAndRaiseProviderException("Invalid key size: " + keysize, null);
		}
		keySize = keysize;
	}

	@Override
	public KeyPair generateKeyPair() {
		LOGGER.debug("RSAKeyPairGenerator: generate");
		// Registers the allowed operations with the global Configuration before the request; the
		// list is null when no SecurityObjectParameterSpec was given.
		Configuration.getInstance().addKeyOpsOverride(this.allowedKeyOperation);
		KeyObject keyObject = SdKmsRsa.generateKeyForRsaOperation(keySize, this.allowedKeyOperation,
				this.rsaEncryptionPolicy, this.rsaSignaturePolicy, this.groupId, this.isTransientKey);
		// Both keys wrap the same KeyObject, so they refer to a single service key.
		RSAPublicKey rsaPublicKey = new RSAPublicKeyImpl(keyObject);
		RSAPrivateKey rsaPrivateKey = new RSAPrivateKeyImpl(keyObject);
		return new KeyPair(rsaPublicKey, rsaPrivateKey);
	}

}
