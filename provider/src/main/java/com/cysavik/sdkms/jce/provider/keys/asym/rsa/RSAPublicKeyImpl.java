/*
 * Builds an RSA public key from a service key object. Both constructors end in initFromKeyObject,
 * which fills the descriptor and every field once from the object's X.509 public key. The getters
 * then only return those stored values and make no further service call.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.rsa;

import com.cysavik.sdkms.jce.provider.keys.SdkmsCipherKey;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import org.slf4j.LoggerFactory;

/**
 * RSA public key handle for a service object. Modulus and exponent come from the object's X.509
 * public key, which is also its encoding.
 */
public class RSAPublicKeyImpl implements RSAPublicKey, SdkmsCipherKey {

	private static final long serialVersionUID = 1L;
	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(RSAPublicKeyImpl.class));
	/**
	 * When built from a descriptor, this is the caller's own object, so the setters in
	 * initFromKeyObject change it for the caller as well.
	 */
	private final SobjectDescriptor descriptor;
	private Integer keySize;
	private BigInteger modulus;
	private BigInteger publicExponent;
	private byte[] encoded;

	/**
	 * Construction makes a service lookup for the key object.
	 */
	public RSAPublicKeyImpl(SobjectDescriptor descriptor) {
		this.descriptor = descriptor;
		initFromKeyObject(SdkmsKeyService.getKeyObject(descriptor));
	}

	public RSAPublicKeyImpl(KeyObject keyObject) {
		this.descriptor = SdkmsKeyService.getKeyDescriptor(keyObject);
		initFromKeyObject(keyObject);
	}

	private void initFromKeyObject(KeyObject keyObject) {
		// Kid and transient key are copied from the fetched object and the name is cleared,
		// whichever of them the lookup used.
		this.keySize = keyObject.getKeySize();
		this.descriptor.setTransientKey(keyObject.getTransientKey());
		this.descriptor.setKid(keyObject.getKid());
		this.descriptor.setName(null);
		// The same bytes are kept as the encoding and parsed below, so getEncoded, the modulus and
		// the exponent all describe one key.
		this.encoded = keyObject.getPubKey();
		try {
			RSAPublicKey pubKey = SdkmsKeyService.getRSAPublicKey(keyObject);
			this.modulus = pubKey.getModulus();
			this.publicExponent = pubKey.getPublicExponent();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException e) {
			LOGGER.logAndRaiseProviderException("Unable to read the RSA public key.", e);
		}
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		// A copy is returned, so a caller that changes the array cannot alter the stored encoding.
		return encoded.clone();
	}

	@Override
	public BigInteger getModulus() {
		return modulus;
	}

	@Override
	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	@Override
	public Integer getKeySize() {
		return keySize;
	}

	@Override
	public SobjectDescriptor getKeyDescriptor() {
		return descriptor;
	}
}
