/*
 * Imports RSA keys into the service through the JCE KeyFactory interface, and exports and
 * translates keys. Each generate method first clears the shared option fields, then copies them
 * from a SecurityObjectKeySpec wrapper if one is given, and unwraps to the inner spec. It then
 * passes encoded bytes and those options to SdKmsRsa.importKeyForRsaOperation and wraps the
 * returned KeyObject. Translation reuses this path: it exports a key with engineGetKeySpec and
 * feeds the result back into a generate method, so the translated key is always a freshly imported
 * one.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.rsa;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectKeySpec;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.RsaEncryptionPolicy;
import com.cysavik.sdkms.v1.model.RsaSignaturePolicy;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Imports RSA key material into the service and returns keys bound to the new object. Options from
 * a SecurityObjectKeySpec hold for that call alone; a plain spec imports with none.
 */
public class RSAKeyFactory extends KeyFactorySpi {

	/**
	 * These fields hold the options of the generate call in progress. Both generate methods reset
	 * them to null before reading a wrapper, so a plain spec never inherits the previous call's
	 * options.
	 */
	private List<KeyOperations> allowedKeyOperations;
	private RsaEncryptionPolicy rsaEncryptionPolicy;
	private RsaSignaturePolicy rsaSignaturePolicy;
	private String groupId;
	private String alias;

	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(RSAKeyFactory.class));

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		LOGGER.debug("RSAKeyFactory: import public key using keyspec");
		allowedKeyOperations = null;
		rsaEncryptionPolicy = null;
		rsaSignaturePolicy = null;
		groupId = null;
		alias = null;
		// Unwrap the options first so the type checks below see the inner spec.
		if (keySpec instanceof SecurityObjectKeySpec) {
			allowedKeyOperations = ((SecurityObjectKeySpec) keySpec).getAllowedKeyOperations();
			rsaEncryptionPolicy = ((SecurityObjectKeySpec) keySpec).getEncryptionPolicy();
			rsaSignaturePolicy = ((SecurityObjectKeySpec) keySpec).getSignaturePolicy();
			groupId = ((SecurityObjectKeySpec) keySpec).getGroupId();
			alias = ((SecurityObjectKeySpec) keySpec).getAlias();
			keySpec = ((SecurityObjectKeySpec) keySpec).getKeySpec();
		}
		// With this flag set, the public key is built locally by SunRsaSign and nothing is imported
		// into the service.
		if (Configuration.getInstance().getTransientPubkeyImportOnlyFlag()) {
			try {
				// On this path the wrapper's options are read but unused, because nothing reaches
				// the service. An InvalidKeySpecException from SunRsaSign propagates to the caller
				// unchanged.
				return KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(keySpec);
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				LOGGER.logAndRaiseProviderException(e.getMessage(), e);
			}
		}
		byte[] encoded = null;
		// The import takes encoded bytes. X.509 specs are sent as they are, and a modulus/exponent
		// spec is first turned into its X.509 encoding.
		if (keySpec instanceof X509EncodedKeySpec) {
			encoded = ((X509EncodedKeySpec) keySpec).getEncoded();
		} else if (keySpec instanceof RSAPublicKeySpec) {
			try {
				// SunRsaSign checks the modulus and exponent, and its key's getEncoded gives the
				// X.509 SubjectPublicKeyInfo bytes that the import expects.
				RSAPublicKey rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA", "SunRsaSign")
						.generatePublic(keySpec);
				encoded = rsaPublicKey.getEncoded();
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				LOGGER.logAndRaiseProviderException(e.getMessage(), e);
			}
		} else {
			// Any other spec type goes to the raise helper with encoded still null.
			LOGGER.logAndRaiseProviderException(
					"Invalid Spec for generating Public Key. Only X509EncodedKeySpec and RSAPublicKeySpec are supported",
					null);
		}
		// Null option fields mean a plain spec was given, so the service object is created with no
		// operations, policies, group or alias from this call.
		KeyObject keyObject = SdKmsRsa.importKeyForRsaOperation(allowedKeyOperations, encoded, rsaEncryptionPolicy,
				rsaSignaturePolicy, this.groupId, this.alias);
		return new RSAPublicKeyImpl(keyObject);
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		LOGGER.debug("RSAKeyFactory: import private key using keyspec");
		// Only PKCS#8 or the wrapper is accepted here.
		if (!(keySpec instanceof PKCS8EncodedKeySpec || keySpec instanceof SecurityObjectKeySpec)) {
			LOGGER.logAndRaiseProviderException(
					"Invalid Spec for generating Public Key. Only PKCS8EncodedKeySpec and SecurityObjectKeySpec are supported",
					null);
		}
		allowedKeyOperations = null;
		rsaEncryptionPolicy = null;
		rsaSignaturePolicy = null;
		groupId = null;
		alias = null;
		if (keySpec instanceof SecurityObjectKeySpec) {
			allowedKeyOperations = ((SecurityObjectKeySpec) keySpec).getAllowedKeyOperations();
			rsaEncryptionPolicy = ((SecurityObjectKeySpec) keySpec).getEncryptionPolicy();
			rsaSignaturePolicy = ((SecurityObjectKeySpec) keySpec).getSignaturePolicy();
			groupId = ((SecurityObjectKeySpec) keySpec).getGroupId();
			alias = ((SecurityObjectKeySpec) keySpec).getAlias();
			keySpec = ((SecurityObjectKeySpec) keySpec).getKeySpec();
		}
		// A wrapper passes the first type check whatever it holds, so the unwrapped spec is
		// checked again here. For example, a wrapper around an X509EncodedKeySpec fails here with
		// InvalidKeySpecException.
		if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
			throw new InvalidKeySpecException("SecurityObjectKeySpec must hold a PKCS8EncodedKeySpec");
		}
		// The PKCS#8 bytes are sent as given. The returned key refers to the service object rather
		// than holding local material.
		KeyObject keyObject = SdKmsRsa.importKeyForRsaOperation(allowedKeyOperations,
				((PKCS8EncodedKeySpec) keySpec).getEncoded(), rsaEncryptionPolicy, rsaSignaturePolicy, this.groupId,
				this.alias);
		return new RSAPrivateKeyImpl(keyObject);
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		LOGGER.debug("RSAKeyFactory: get keyspec");
		// Public is tested first, so a key implementing both interfaces is exported as public. The
		// spec wraps whatever key.getEncoded() returns, and its format is not checked here.
		if (key instanceof RSAPublicKey) {
			if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
				return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
			} else {
				throw new InvalidKeySpecException("KeySpec must be X509EncodedKeySpec for RSA public keys");
			}
		} else if (key instanceof RSAPrivateKey) {
			if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
				return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
			} else {
				throw new InvalidKeySpecException("KeySpec must be PKCS8EncodedKeySpec for RSA private keys");
			}
		} else {
			throw new InvalidKeySpecException("Neither public nor private key");
		}
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		LOGGER.debug("RSAKeyFactory: translate key");
		// This check comes before getAlgorithm, so a null key gives InvalidKeyException instead of
		// a NullPointerException.
		if (key == null) {
			throw new InvalidKeyException("Key must not be null");
		}
		// Exact, case-sensitive algorithm match.
		if (!key.getAlgorithm().equals("RSA")) {
			throw new InvalidKeyException("Not an RSA key: " + key.getAlgorithm());
		}
		// A key is never returned as it is, even one that came from this provider. It is
		// re-encoded and imported again, which creates a new service object unless the
		// transient-import flag is set.
		if (key instanceof PublicKey) {
			return translatePublicKey((PublicKey) key);
		}
		if (key instanceof PrivateKey) {
			return translatePrivateKey((PrivateKey) key);
		}
		throw new InvalidKeyException("Neither a public nor a private key");
	}

	/**
	 * Round trip: the key is exported to an X509EncodedKeySpec, then passed to
	 * engineGeneratePublic as a plain spec. The import therefore carries no options and clears any
	 * left by an earlier call.
	 */
	private PublicKey translatePublicKey(PublicKey key) throws InvalidKeyException {
		if ("X.509".equals(key.getFormat())) {
			try {
				return engineGeneratePublic(engineGetKeySpec(key, X509EncodedKeySpec.class));
			} catch (InvalidKeySpecException e) {
				LOGGER.logAndRaiseProviderException("Failed to translate public key", e);
				// The compiler cannot tell that the helper never returns, so a return is required
				// here.
				return null;
			}
		} else {
			throw new InvalidKeyException("Public keys must have X.509 encoding");
		}
	}

	/**
	 * The same round trip as for public keys, through a PKCS8EncodedKeySpec and
	 * engineGeneratePrivate. Only the reported format is tested before the encoding is imported.
	 */
	private PrivateKey translatePrivateKey(PrivateKey key) throws InvalidKeyException {
		// Keys of this provider's RSAPrivateKeyImpl report "raw" and are refused here.
		if ("PKCS#8".equals(key.getFormat())) {
			try {
				return engineGeneratePrivate(engineGetKeySpec(key, PKCS8EncodedKeySpec.class));
			} catch (InvalidKeySpecException e) {
				LOGGER.logAndRaiseProviderException("Failed to translate private key", e);
				return null;
			}
		} else {
			throw new InvalidKeyException("Private keys must have PKCS#8 encoding");
		}
	}
}
