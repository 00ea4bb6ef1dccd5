/*
 * Implements a JCE CipherSpi for RSA by delegating to a CipherCore that is always single-part and
 * starts with block size 0. The subclass constructor fixes the scheme through its CryptMode. An
 * init call with an OAEPParameterSpec, or with AlgorithmParameters named "OAEP", can replace that
 * scheme before the key is set. Every init overload ends in the three-argument engineInit, which
 * hands the key to cipherCore and then sets the block size in bytes from the key's size in bits.
 * That block size answers both engineGetBlockSize and engineGetOutputSize, and update, doFinal,
 * wrap and unwrap pass straight through to cipherCore.
 */
package com.cysavik.sdkms.jce.provider.ciphers;

import com.cysavik.sdkms.jce.provider.keys.SdkmsCipherKey;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.model.CryptMode;
import com.cysavik.sdkms.v1.model.ObjectType;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;

import org.slf4j.LoggerFactory;

/**
 * Base for the RSA transformations. The scheme (PKCS#1 v1.5, or OAEP with a given MGF1 digest) is
 * carried by the CryptMode each subclass passes in, or chosen by an OAEPParameterSpec at init. The
 * padding string is only checked against a fixed list.
 */
public abstract class RSACipher extends CipherSpi {

	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(RSACipher.class));

	/**
	 * Every method shares this one core. Init writes its mode and block size, so one instance
	 * carries one key and scheme at a time.
	 */
	private final CipherCore cipherCore;

	public RSACipher() {
		// RSA is used only in single-part format
		this.cipherCore = new CipherCore(ObjectType.RSA, 0, CipherCore.CipherType.ONLY_SINGLE_PART);
		// Default setting
		cipherCore.setPadding("PKCS5PADDING");
	}

	public RSACipher(String mode) {
		// this() runs first, so the default padding is in place before the subclass's mode is
		// applied.
		this();
		cipherCore.setCryptMode(CryptMode.fromValue(mode));
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		LOGGER.debug("RSA Cipher final");
		return cipherCore.doFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		LOGGER.debug("RSA Cipher final");
		return cipherCore.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int engineGetBlockSize() {
		return cipherCore.getBlockSize();
	}

	protected byte[] engineGetIV() {
		// There is no IV being used in this cipher and hence return null.
		return null;
	}

	protected int engineGetOutputSize(int inputLen) {
		// Ignores inputLen and returns the block size set at init. For a 2048-bit key that is 256,
		// whatever the input length.
		return  cipherCore.getBlockSize();
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		LOGGER.debug("RSA Cipher init");
		// The key has to be on cipherCore before the next line, because the block size is read
		// back through cipherCore.getKey().
		cipherCore.init(opmode, key);
		cipherCore.setBlockSize(determineBlockSize(cipherCore.getKey().getKeySize()));
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// An OAEP spec chooses the mode by its digest; the service's modes use that digest for
		// MGF1 too. Other parameters are dropped.
		if (params instanceof OAEPParameterSpec) {
			OAEPParameterSpec oaep = (OAEPParameterSpec) params;
			// The digest name is normalized before the check. "SHA-256" becomes "SHA256", which
			// passes the regex, and the mode becomes OAEP_MGF1_SHA256. "SHA-224" fails the regex
			// and throws.
			String digest = oaep.getDigestAlgorithm().replace("-", "").toUpperCase();
			String mgf1Digest = ((MGF1ParameterSpec) oaep.getMGFParameters()).getDigestAlgorithm();
			// The MGF1 digest must name the same hash as the main digest, compared without dashes
			// and ignoring case. SHA-256 with MGF1 SHA-1 is rejected, because each service mode
			// pairs one digest for both.
			if (!digest.matches("SHA(1|256|384|512)") || !mgf1Digest.replace("-", "").equalsIgnoreCase(digest)) {
				throw new InvalidAlgorithmParameterException("Unsupported OAEP digest " + oaep.getDigestAlgorithm()
						+ " with MGF1 digest " + mgf1Digest);
			}
			// The mode changes before the key is checked, so the three-argument init that follows
			// runs with the new scheme.
			cipherCore.setCryptMode(CryptMode.fromValue("OAEP_MGF1_" + digest));
		}
		// The null cast picks the three-argument overload, which does the key handling and block
		// sizing for every init path. The SecureRandom passed in is dropped.
		engineInit(opmode, key, (SecureRandom) null);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// OAEP params choose the mode as their spec does; other params are dropped.
		try {
			// Non-OAEP or null parameters become a null spec. That spec fails the instanceof check
			// in the overload above, so the constructor's mode stays.
			engineInit(opmode, key, params != null && "OAEP".equals(params.getAlgorithm())
					? params.getParameterSpec(OAEPParameterSpec.class) : null, random);
		} catch (InvalidParameterSpecException e) {
			// Fails the same way as an unsupported digest when the parameters cannot yield an
			// OAEPParameterSpec.
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		cipherCore.setCryptMode(CryptMode.fromValue(mode));
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		List<String> validPaddings = Arrays.asList("PKCS5PADDING", "OAEPPADDING");
		// The check ignores case, so "oaeppadding" passes, but cipherCore receives the string in
		// the caller's original case.
		String checkPadding = padding.toUpperCase();
		if (!validPaddings.contains(checkPadding)) {
			throw new NoSuchPaddingException("Padding " + padding + " not supported");
		}
		cipherCore.setPadding(padding);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		LOGGER.debug("RSA Cipher update");
		return cipherCore.update(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		LOGGER.debug("RSA Cipher update");
		return cipherCore.update(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[] engineWrap(Key keyToWrap) throws IllegalBlockSizeException, InvalidKeyException {
		LOGGER.debug("RSA Cipher: wrap key");
		return cipherCore.wrap(keyToWrap);
	}

	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		LOGGER.debug("RSA Cipher: unwrap key");
		return cipherCore.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Both checks must pass: a PublicKey or PrivateKey that is not an SdkmsCipherKey is
		// rejected by the second throw.
		if (!(key instanceof PrivateKey || key instanceof PublicKey)) {
			throw new InvalidKeyException("Only PrivateKey and PublicKey are supported");
		}
		if (key instanceof SdkmsCipherKey) {
			return ((SdkmsCipherKey)key).getKeySize();
		}
		throw new InvalidKeyException("Unsupported Key type. Only SdkmsCipherKey is supported");
	}

	/**
	 * Integer division truncates. 2048 bits gives 256 bytes, and a 1023-bit size would give 127.
	 */
	private int determineBlockSize(Integer rsaKeySizeInBits) {
		// 8 bits per byte
		return rsaKeySizeInBits / 8;

	}

	public static final class RSAECBSHA256OaepPadding extends RSACipher {
		public RSAECBSHA256OaepPadding() {
			super(CryptMode.OAEP_MGF1_SHA256.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/ECB/OAEPPADDINGWITHSHA-256");
		}
	}

	public static final class RSAECBSHA1OaepPadding extends RSACipher {
		public RSAECBSHA1OaepPadding() {
			super(CryptMode.OAEP_MGF1_SHA1.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/ECB/OAEPPADDINGWITHSHA-1");
		}
	}

	public static final class RSAECBSHA384OaepPadding extends RSACipher {
		public RSAECBSHA384OaepPadding() {
			super(CryptMode.OAEP_MGF1_SHA384.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/ECB/OAEPPADDINGWITHSHA-384");
		}
	}

	public static final class RSAECBSHA512OaepPadding extends RSACipher {
		public RSAECBSHA512OaepPadding() {
			super(CryptMode.OAEP_MGF1_SHA512.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/ECB/OAEPPADDINGWITHSHA-512");
		}
	}

	/**
	 * Uses the same mode as RSAECBSHA1OaepPadding and RSAOAEPMgf1SHA1, so plain OAEP padding means
	 * SHA-1 for both the digest and MGF1.
	 */
	public static final class RSAECBOaepPadding extends RSACipher {
		public RSAECBOaepPadding() {
			super(CryptMode.OAEP_MGF1_SHA1.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/ECB/OAEPPADDING");
		}
	}

	public static final class RSAPKCSV15 extends RSACipher {
		public RSAPKCSV15() {
			// PKCS#1 v1.5 leaves the default padding in place, and engineSetPadding can still
			// switch that padding string.
			super(CryptMode.PKCS1_V15.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/PKCS1_V15/PKCS5PADDING");
		}
	}

	public static final class RSAOAEPMgf1SHA1 extends RSACipher {
		public RSAOAEPMgf1SHA1() {
			super(CryptMode.OAEP_MGF1_SHA1.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/OAEP_MGF1_SHA1/PKCS5PADDING");
		}
	}

	public static final class RSAOAEPMgf1SHA256 extends RSACipher {
		public RSAOAEPMgf1SHA256() {
			super(CryptMode.OAEP_MGF1_SHA256.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/OAEP_MGF1_SHA256/PKCS5PADDING");
		}
	}

	public static final class RSAOAEPMgf1SHA384 extends RSACipher {
		public RSAOAEPMgf1SHA384() {
			super(CryptMode.OAEP_MGF1_SHA384.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/OAEP_MGF1_SHA384/PKCS5PADDING");
		}
	}

	public static final class RSAOAEPMgf1SHA512 extends RSACipher {
		public RSAOAEPMgf1SHA512() {
			super(CryptMode.OAEP_MGF1_SHA512.toString());
			LOGGER.debug("RSACipher: being initialized for RSA/OAEP_MGF1_SHA512/PKCS5PADDING");
		}
	}
}
