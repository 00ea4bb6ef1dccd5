/*
 * Represents an RSA private key that refers to a service key through a descriptor, keeping key
 * size, modulus and public exponent locally and fetching private material only on demand.
 * Constructors fill the public parts through initFromKeyObject, which also overwrites the
 * descriptor's kid and transient key from the service object and clears its name. The private CRT
 * getters and getEncoded all go through initPrivateKeyParamsIfExportable. If the key allows
 * EXPORT, that method fetches the key value once, caches it and parses the private fields. For a
 * non-exportable key it logs, and the getters return null.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.rsa;

import com.cysavik.sdkms.jce.provider.keys.SdkmsCipherKey;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.jce.provider.util.ProviderUtil;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import org.slf4j.LoggerFactory;

import sun.security.pkcs.PKCS8Key;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

@SuppressWarnings("restriction")
public class RSAPrivateKeyImpl extends PKCS8Key implements RSAPrivateKey, SdkmsCipherKey, RSAPrivateCrtKey {

	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(RSAPrivateKeyImpl.class));
	private SobjectDescriptor descriptor;
	private Integer keySize;
	private BigInteger modulus;
	private Boolean isExportable;
	private byte[] encoded;

	private BigInteger publicExponent;
	private BigInteger privateExponent;
	private BigInteger primeP;
	private BigInteger primeQ;
	private BigInteger primeExponentP;
	private BigInteger primeExponentQ;
	private BigInteger crtCoefficient;

	/**
	 * Makes a service call to load the key object, and initFromKeyObject then mutates the
	 * descriptor passed in.
	 */
	public RSAPrivateKeyImpl(SobjectDescriptor descriptor) {
		this.descriptor = descriptor;

		// loads key size, exportability and public parts from the service
		KeyObject keyObject = SdkmsKeyService.getKeyObject(descriptor);
		initFromKeyObject(keyObject);

	}

	public RSAPrivateKeyImpl(KeyObject keyObject) {
		this.descriptor = SdkmsKeyService.getKeyDescriptor(keyObject);
		initFromKeyObject(keyObject);
	}

	/**
	 * The chained constructor already loads size and modulus from the service, and these
	 * assignments replace them with the caller's values.
	 */
	@Deprecated
	public RSAPrivateKeyImpl(String keyId, Integer keySize, BigInteger modulus, String transientKey) {
		this(new SobjectDescriptor().kid(keyId).transientKey(transientKey));
		this.keySize = keySize;
		this.modulus = modulus;
	}

	private void initFromKeyObject(KeyObject keyObject) {
		this.keySize = keyObject.getKeySize();
		// A missing operation list counts as non-exportable, so isExportable is non-null once this
		// line has run.
		this.isExportable = keyObject.getKeyOps() != null ? keyObject.getKeyOps().contains(KeyOperations.EXPORT)
				: false;
		// The descriptor is rewritten with the kid and transient key from the service object, and
		// its name is cleared.
		this.descriptor.setTransientKey(keyObject.getTransientKey());
		this.descriptor.setKid(keyObject.getKid());
		this.descriptor.setName(null);
		try {
			// Modulus and public exponent come from the public half of the service object, and any
			// failure goes to logAndRaiseProviderException.
			RSAPublicKey pubKey = SdkmsKeyService.getRSAPublicKey(keyObject);
			this.modulus = pubKey.getModulus();
			this.publicExponent = pubKey.getPublicExponent();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException e) {
			LOGGER.logAndRaiseProviderException("Unable to extract modulus for RSA private key.", e);
		}
	}

	private void initPrivateKeyParamsIfExportable() {
		// Null only if no key object has been applied yet, in which case one is loaded now.
		if (this.isExportable == null) {
			// isExportable is not initialized
			KeyObject keyObject = SdkmsKeyService.getKeyObject(this.descriptor);
			initFromKeyObject(keyObject);
		}
		if (this.isExportable) {
			// encoded acts as the cache flag: the service is asked for the value only while it is
			// null. After a parse failure the bytes stay cached, so later calls do not parse
			// again.
			if (this.encoded == null) {
				this.encoded = SdkmsKeyService.getKeyValue(this.descriptor);
				if (encoded != null) {
					try {
						DerInputStream der = new DerInputStream(this.encoded);
						DerValue[] data = der.getSequence(0);
						// The sequence follows the PKCS#1 RSAPrivateKey layout: version, modulus,
						// public exponent, private exponent, p, q, the two CRT exponents and the
						// coefficient. Indexes 1 and 2 are skipped because initFromKeyObject
						// already set modulus and public exponent.
						int ver = data[0].getInteger();
						
						// version = 0 for rsa private keys
						if (ver == 0) {
							this.privateExponent = data[3].getBigInteger();
							this.primeP = data[4].getBigInteger();
							this.primeQ = data[5].getBigInteger();
							this.primeExponentP = data[6].getBigInteger();
							this.primeExponentQ = data[7].getBigInteger();
							this.crtCoefficient = data[8].getBigInteger();
						} else {
							// On a non-zero version the CRT fields stay null, while encoded keeps
							// the fetched bytes.
							LOGGER.error("Private key DER version is not 0");
							return;
						}
					} catch (IOException e) {
						LOGGER.error("Private key parsing failed", e);
					}
				}
			}
		} else {
			LOGGER.info("Trying to get key material of a non exportable key: "
					+ ProviderUtil.toStringSobjectDescriptor(this.descriptor));
		}
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public BigInteger getModulus() {
		return this.modulus;
	}

	@Override
	public String getFormat() {
		return "raw";
	}

	@Override
	public byte[] getEncoded() {
		// Returns the cached array itself rather than a copy, or null for a non-exportable key.
		initPrivateKeyParamsIfExportable();
		return this.encoded;
	}

	@Override
	public Integer getKeySize() {
		return this.keySize;
	}

	@Override
	public SobjectDescriptor getKeyDescriptor() {
		return this.descriptor;
	}

	@Override
	public BigInteger getPublicExponent() {
		return this.publicExponent;
	}

	@Override
	public BigInteger getPrivateExponent() {
		// Each CRT getter triggers the lazy load, and only the first one that finds encoded null
		// asks the service for the value.
		initPrivateKeyParamsIfExportable();
		return this.privateExponent;
	}

	@Override
	public BigInteger getPrimeP() {
		initPrivateKeyParamsIfExportable();
		return this.primeP;
	}

	@Override
	public BigInteger getPrimeQ() {
		initPrivateKeyParamsIfExportable();
		return this.primeQ;
	}

	@Override
	public BigInteger getPrimeExponentP() {
		initPrivateKeyParamsIfExportable();
		return this.primeExponentP;
	}

	@Override
	public BigInteger getPrimeExponentQ() {
		initPrivateKeyParamsIfExportable();
		return this.primeExponentQ;
	}

	@Override
	public BigInteger getCrtCoefficient() {
		initPrivateKeyParamsIfExportable();
		return this.crtCoefficient;
	}

}
