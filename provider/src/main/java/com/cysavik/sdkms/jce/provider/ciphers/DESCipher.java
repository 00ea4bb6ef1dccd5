/*
 * Implements a JCE CipherSpi for DES by handing every encrypt, decrypt, AAD, wrap and unwrap call
 * to one CipherCore built for ObjectType.DES with the DES block size. Each nested subclass fixes
 * the mode, the padding and whether multipart updates are allowed when it is constructed;
 * engineSetMode and engineSetPadding can change the first two later. Init must come before update
 * and doFinal, and the mode, padding and key all sit on the shared cipherCore. The class does
 * little work of its own: it checks key types for size queries and turns ByteBuffer AAD into an
 * array, offset and length.
 */
package com.cysavik.sdkms.jce.provider.ciphers;

import com.cysavik.sdkms.jce.provider.constants.ProviderConstants;
import com.cysavik.sdkms.jce.provider.keys.SdkmsCipherKey;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.model.CryptMode;
import com.cysavik.sdkms.v1.model.ObjectType;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import org.slf4j.LoggerFactory;

public abstract class DESCipher extends CipherSpi {

	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(DESCipher.class));

	/**
	 * The single engine behind every method here. It is package-private, so code in the same
	 * package can reach it, and it is replaced only by constructing a new instance.
	 */
	CipherCore cipherCore;

	public DESCipher(String mode, String padding, CipherCore.CipherType cipherType) {
		// The core must exist before the setters below run. CryptMode.fromValue turns the mode
		// name a subclass passes, such as the ECB or CBC string, into the enum.
		cipherCore = new CipherCore(ObjectType.DES, getDefaultBlockSize(), cipherType);
		cipherCore.setCryptMode(CryptMode.fromValue(mode));
		cipherCore.setPadding(padding);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		LOGGER.debug("DESCipher: cipher final");
		return cipherCore.doFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		LOGGER.debug("DESCipher: cipher final");
		return cipherCore.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * Reads the constant instead of asking cipherCore, so the answer is the same before and after
	 * init.
	 */
	protected int engineGetBlockSize() {
		return  getDefaultBlockSize();
	}

	protected byte[] engineGetIV() {
		return cipherCore.getIv();

	}

	protected int engineGetOutputSize(int inputLength) {
		return cipherCore.getOutputSize(inputLength);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// A key must pass both checks: a SecretKey that is not an SdkmsCipherKey is still rejected
		// by the second throw, so only provider keys report a size.
		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException("Only SecretKey is supported");
		}
		if (key instanceof SdkmsCipherKey) {
			return ((SdkmsCipherKey) key).getKeySize();
		}
		throw new InvalidKeyException("Unsupported Key type. Only SdkmsCipherKey is supported");
	}

	protected AlgorithmParameters engineGetParameters() {
		return cipherCore.getParameters(ObjectType.DES.toString());
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		LOGGER.debug("DESCipher: cipher init");
		// Only opmode and key reach cipherCore, and the SecureRandom is not passed on. The same
		// holds for the two overloads below.
		cipherCore.init(opmode, key);

	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		LOGGER.debug("DESCipher: cipher init");
		cipherCore.init(opmode, key, params);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		LOGGER.debug("DESCipher: cipher init");
		cipherCore.init(opmode, key, params);

	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Replaces the mode the subclass constructor chose. Padding and cipher type stay as they
		// were.
		cipherCore.setCryptMode(CryptMode.fromValue(mode));
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		cipherCore.setPadding(padding);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		LOGGER.debug("DESCipher: cipher update");
		return cipherCore.update(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		LOGGER.debug("DESCipher: cipher update");
		return cipherCore.update(input, inputOffset, inputLen, output, outputOffset);
	}

	protected void engineUpdateAAD(byte[] src, int offset, int len) {
		LOGGER.debug("DESCipher: update AAD");
		cipherCore.updateAAD(src, offset, len);
	}

	protected void engineUpdateAAD(ByteBuffer byteBuffer) {
		LOGGER.debug("DESCipher: update AAD");
		if (byteBuffer == null) {
			LOGGER.warn("AAD byteBuffer is null, hence cannot be updated");
			return;
		}
		// This is the count of bytes left between position and limit. For example, position 2 and
		// limit 10 give 8.
		final int aadLength = byteBuffer.limit() - byteBuffer.position();
		int offset = 0;
		byte[] aad;

		// A null or empty buffer only logs a warning and returns, so cipherCore never sees a
		// zero-length AAD call.
		if (aadLength <= 0) {
			LOGGER.warn("AAD byteBuffer is empty, hence cannot be updated");
			return;
		} else if (byteBuffer.hasArray()) {
			// A heap buffer's backing array may start inside a larger array. With arrayOffset 4
			// and position 2, reading starts at index 6 of the array, with no copy.
			offset = byteBuffer.arrayOffset() + byteBuffer.position();
			aad = byteBuffer.array();
			// Moves position to limit so the caller sees the AAD as consumed, matching what get
			// does in the other branch.
			byteBuffer.position(byteBuffer.limit());
		} else {
			// A direct or read-only buffer exposes no array. The bytes are copied out, get
			// advances the position, and offset stays 0.
			aad = new byte[aadLength];
			byteBuffer.get(aad);
		}

		cipherCore.updateAAD(aad, offset, aadLength);
	}

	protected byte[] engineWrap(Key keyToWrap) throws IllegalBlockSizeException, InvalidKeyException {
		LOGGER.debug("DESCipher: wrap key");
		return this.cipherCore.wrap(keyToWrap);

	}

	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		LOGGER.debug("DESCipher: unwrap key");
		return this.cipherCore.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
	}

	private static int getDefaultBlockSize() {
		return ProviderConstants.DES_BLOCK_SIZE;
	}

	/**
	 * 
	 * DES in ECB with PKCS5 Padding as default.
	 */
	public static final class General extends DESCipher {
		public General() {
			super(CryptMode.ECB.toString(), "PKCS5PADDING", CipherCore.CipherType.ONLY_SINGLE_PART);
			LOGGER.debug("DESCipher: being initialized for DES/ECB/PKCS5PADDING");
		}
	}

	/**
	 * 
	 * DES in ECB with NOPadding.
	 *
	 */
	public static final class DesEcbNOPadding extends DESCipher {
		public DesEcbNOPadding() {
			super(CryptMode.ECB.toString(), "NOPADDING", CipherCore.CipherType.ONLY_SINGLE_PART);
			LOGGER.debug("DESCipher: being initialized for DES/ECB/NOPADDING");
		}
	}

	/**
	 *
	 * DES in CBC with PKCS5 Padding.
	 */
	public static final class DesCbcPKCS5Padding extends DESCipher {
		public DesCbcPKCS5Padding() {
			super(CryptMode.CBC.toString(), "PKCS5PADDING", CipherCore.CipherType.SUPPORTS_MULTIPART);
			LOGGER.debug("DESCipher: being initialized for DES/CBC/PKCS5PADDING");
		}
	}

	/**
	 *
	 * DES in CBC with NOPadding.
	 */
	public static final class DesCbcNOPadding extends DESCipher {
		public DesCbcNOPadding() {
			// Unlike DesCbcPKCS5Padding, this CBC variant is built as ONLY_SINGLE_PART.
			super(CryptMode.CBC.toString(), "NOPADDING", CipherCore.CipherType.ONLY_SINGLE_PART);
			LOGGER.debug("DESCipher: being initialized for DES/CBC/NOPADDING");
		}
	}

}
