/*
 * Backs the provider's ciphers. init records the key, the direction and an optional IV and clears
 * the buffer. doFinal drains the buffer into a single request and returns what comes back. Before
 * the request, ECB with PKCS5 padding is padded locally and CBC without padding is sent as the
 * service's CBCNOPAD mode; after a decrypt, the local padding is removed. An instance serves one
 * operation at a time, since the buffer, IV and direction are shared fields.
 */
package com.cysavik.sdkms.jce.provider.ciphers;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.constants.ProviderConstants;
import com.cysavik.sdkms.jce.provider.keys.SdkmsCipherKey;
import com.cysavik.sdkms.jce.provider.service.ApiClientSetup;
import com.cysavik.sdkms.jce.provider.service.ISdkmsCommand;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.api.EncryptionAndDecryptionApi;
import com.cysavik.sdkms.v1.model.CryptMode;
import com.cysavik.sdkms.v1.model.DecryptRequestEx;
import com.cysavik.sdkms.v1.model.DecryptResponse;
import com.cysavik.sdkms.v1.model.EncryptRequestEx;
import com.cysavik.sdkms.v1.model.EncryptResponse;
import com.cysavik.sdkms.v1.model.ObjectType;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.LoggerFactory;

/**
 * The work shared by the provider's ciphers. update only collects input; doFinal sends it all in
 * one encrypt or decrypt request with the key's descriptor, the object type as algorithm and the
 * mode, to the service or, in accelerator mode, through DSMACipher.
 */
public class CipherCore {

	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(CipherCore.class));

	/** Whether a transformation takes its input in several parts; both are served by one request at doFinal. */
	public enum CipherType {
		ONLY_SINGLE_PART, SUPPORTS_MULTIPART
	}

	private final ObjectType objectType;
	/**
	 * Holds all input from update calls until doFinal; data is never sent in parts.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Block size in bytes, used for the PKCS5 output estimate, local padding and the whole-block
	 * check.
	 */
	private int blockSize;
	private CryptMode cryptMode;
	private String padding;
	private SdkmsCipherKey key;
	/**
	 * True for ENCRYPT_MODE and WRAP_MODE; any other opmode leads doFinal to decrypt.
	 */
	private boolean encrypting;
	/** The IV given at init or, when none was, the one the service chose. */
	private byte[] iv;

	public CipherCore(ObjectType objectType, int blockSize, CipherType cipherType) {
		this.objectType = objectType;
		this.blockSize = blockSize;
	}

	public void setCryptMode(CryptMode cryptMode) {
		this.cryptMode = cryptMode;
	}

	public void setPadding(String padding) {
		// Upper-cased once here so later equals checks against ProviderConstants don't depend on
		// the case the caller used; a null padding throws NullPointerException.
		this.padding = padding.toUpperCase();
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public SdkmsCipherKey getKey() {
		return key;
	}

	public byte[] getIv() {
		// Returns a copy, so callers can't change the IV the next request will send.
		return iv == null ? null : iv.clone();
	}

	public void init(int opmode, Key key) throws InvalidKeyException {
		// Only this provider's keys carry the service descriptor that every request needs.
		if (!(key instanceof SdkmsCipherKey)) {
			throw new InvalidKeyException("Unsupported Key type. Only SdkmsCipherKey is supported");
		}
		this.key = (SdkmsCipherKey) key;
		this.encrypting = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
		// Drops any earlier IV and buffered input, so re-initialising starts a new operation; the
		// overloads with parameters set the IV after this.
		this.iv = null;
		buffer.reset();
	}

	public void init(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		init(opmode, key);
		if (params instanceof IvParameterSpec) {
			// A null spec leaves the IV unset so the service may pick one; any other spec type is
			// refused.
			iv = ((IvParameterSpec) params).getIV();
		} else if (params != null) {
			throw new InvalidAlgorithmParameterException("Only IvParameterSpec is supported");
		}
	}

	public void init(int opmode, Key key, AlgorithmParameters params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		try {
			// AlgorithmParameters are reduced to an IvParameterSpec and handled by the overload
			// above.
			init(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class));
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	public byte[] update(byte[] input, int inputOffset, int inputLen) {
		if (input != null) {
			buffer.write(input, inputOffset, inputLen);
		}
		// Returns no output, since the service sees the data only at doFinal.
		return new byte[0];
	}

	public int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		update(input, inputOffset, inputLen);
		// Reports 0 bytes written; output is not touched.
		return 0;
	}

	public byte[] doFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		update(input, inputOffset, inputLen);
		// The buffer is read and cleared before the request, so a failed request leaves no data
		// behind for the next call.
		byte[] data = buffer.toByteArray();
		buffer.reset();
		return encrypting ? encrypt(data) : decrypt(data);
	}

	public int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// Checked before any request; for example, 5 buffered and 10 new bytes for DES with PKCS5
		// padding need 16 bytes of room.
		if (output.length - outputOffset < getOutputSize(inputLen)) {
			throw new ShortBufferException("Output buffer too short: " + getOutputSize(inputLen) + " bytes needed");
		}
		byte[] result = doFinal(input, inputOffset, inputLen);
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}

	/** The most doFinal can return for inputLen more bytes. */
	public int getOutputSize(int inputLen) {
		int total = buffer.size() + inputLen;
		if (encrypting && ProviderConstants.PKCS5PADDING.equals(padding) && blockSize > 0) {
			// PKCS5 encryption always adds 1 to blockSize bytes; for example, total 16 with block
			// 8 gives (2+1)*8 = 24. Otherwise the input length itself is the bound.
			return (total / blockSize + 1) * blockSize;
		}
		return total;
	}

	/** The IV as parameters of the given algorithm, null when there is none yet. */
	public AlgorithmParameters getParameters(String algorithm) {
		// Before any IV has been given or returned by the service, there are no parameters to
		// report.
		if (iv == null) {
			return null;
		}
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
			params.init(new IvParameterSpec(iv));
			return params;
		} catch (GeneralSecurityException e) {
			LOGGER.logAndRaiseProviderException("Failed to build the cipher parameters", e);
			return null;
		}
	}

	public void updateAAD(byte[] src, int offset, int len) {
		throw new UnsupportedOperationException("AAD is not supported in " + objectType + " " + cryptMode + " mode");
	}

	/** Encrypts the key's encoded value. */
	public byte[] wrap(Key keyToWrap) throws IllegalBlockSizeException, InvalidKeyException {
		// A non-exportable key of this provider returns null here, which becomes
		// InvalidKeyException.
		byte[] encoded = keyToWrap.getEncoded();
		if (encoded == null) {
			throw new InvalidKeyException("The key to wrap has no encoded value (is it exportable?)");
		}
		try {
			// Goes through the buffered doFinal path, so any input already buffered is wrapped
			// too; WRAP_MODE has set encrypting, so this encrypts.
			return doFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
			// Encryption never unpads, but doFinal declares BadPaddingException, so it is mapped
			// to fit wrap's signature.
			throw new InvalidKeyException(e);
		}
	}

	/** Decrypts a key's value and imports it through this provider's factory for the algorithm. */
	public Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] encoded;
		try {
			// UNWRAP_MODE leaves encrypting false, so this decrypts.
			encoded = doFinal(wrappedKey, 0, wrappedKey.length);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new InvalidKeyException("Failed to unwrap key", e);
		}
		// The key is rebuilt with this provider's own factories, found under the configured
		// provider name.
		String provider = Configuration.getInstance().getProviderName();
		try {
			switch (wrappedKeyType) {
				case Cipher.SECRET_KEY:
					// Secret keys are rebuilt from raw bytes, public keys from X.509 and private
					// keys from PKCS#8 encodings.
					return SecretKeyFactory.getInstance(wrappedKeyAlgorithm, provider)
							.generateSecret(new SecretKeySpec(encoded, wrappedKeyAlgorithm));
				case Cipher.PUBLIC_KEY:
					return KeyFactory.getInstance(wrappedKeyAlgorithm, provider).generatePublic(new X509EncodedKeySpec(encoded));
				case Cipher.PRIVATE_KEY:
					return KeyFactory.getInstance(wrappedKeyAlgorithm, provider).generatePrivate(new PKCS8EncodedKeySpec(encoded));
				default:
					throw new InvalidKeyException("Unknown key type " + wrappedKeyType);
			}
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e);
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e);
		}
	}

	private byte[] encrypt(byte[] data) throws IllegalBlockSizeException {
		// Padding comes before the whole-block check, so padded ECB input always passes it.
		byte[] plain = isPaddedHere() ? pad(data) : data;
		checkWholeBlocks(plain);
		final EncryptRequestEx request = new EncryptRequestEx().key(key.getKeyDescriptor()).alg(objectType)
				.plain(plain).mode(serviceMode()).iv(iv);
		if (Configuration.getInstance().isDSMAccelerator()) {
			// On this path the result is returned directly and iv is not updated from a response.
			return DSMACipher.encrypt(request);
		}
		EncryptResponse response = null;
		try {
			response = (EncryptResponse) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
				public Object execute() throws ApiException {
					return new EncryptionAndDecryptionApi(ApiClientSetup.getInstance().getApiClient()).encryptEx(request);
				}

				public String getDescription() {
					return "Encrypt";
				}
			});
		} catch (ApiException e) {
			LOGGER.logAndRaiseProviderException("Error during Cipher encryption. Selected mode was " + cryptMode, e);
		}
		// Keeps the IV the service chose, so getIv and getParameters can hand it on for
		// decryption.
		if (response.getIv() != null) {
			iv = response.getIv();
		}
		return response.getCipher();
	}

	private byte[] decrypt(byte[] cipher) throws IllegalBlockSizeException, BadPaddingException {
		// For ECB and CBCNOPAD, cipher text must already be whole blocks.
		checkWholeBlocks(cipher);
		final DecryptRequestEx request = new DecryptRequestEx().key(key.getKeyDescriptor()).alg(objectType)
				.cipher(cipher).mode(serviceMode()).iv(iv);
		byte[] plain = null;
		if (Configuration.getInstance().isDSMAccelerator()) {
			plain = DSMACipher.decrypt(null, request);
		} else {
			try {
				plain = ((DecryptResponse) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
					public Object execute() throws ApiException {
						return new EncryptionAndDecryptionApi(ApiClientSetup.getInstance().getApiClient()).decryptEx(request);
					}

					public String getDescription() {
						return "Decrypt";
					}
				})).getPlain();
			} catch (ApiException e) {
				LOGGER.logAndRaiseProviderException("Error during Cipher decryption. Selected mode was " + cryptMode, e);
			}
		}
		// Only ECB with PKCS5 is unpadded here; padded CBC comes back from the service already
		// unpadded.
		return isPaddedHere() ? unpad(plain) : plain;
	}

	/** The service pads CBC itself, and takes CBC without padding as its own mode. */
	private CryptMode serviceMode() {
		// For example, DES/CBC/NoPadding is sent as CBCNOPAD, while CBC with PKCS5 stays CBC and
		// the service pads it.
		if (cryptMode == CryptMode.CBC && ProviderConstants.NOPADDING.equals(padding)) {
			return CryptMode.CBCNOPAD;
		}
		return cryptMode;
	}

	/** The service's ECB takes whole blocks, so ECB with PKCS#5 padding is padded here. */
	private boolean isPaddedHere() {
		return cryptMode == CryptMode.ECB && ProviderConstants.PKCS5PADDING.equals(padding);
	}

	private void checkWholeBlocks(byte[] data) throws IllegalBlockSizeException {
		CryptMode mode = serviceMode();
		// Only the modes without service padding need whole blocks; for example, 12 bytes with an
		// 8-byte block fails.
		if ((mode == CryptMode.ECB || mode == CryptMode.CBCNOPAD) && data.length % blockSize != 0) {
			throw new IllegalBlockSizeException("Input length not multiple of " + blockSize + " bytes");
		}
	}

	private byte[] pad(byte[] data) {
		// n ranges from 1 to blockSize, so aligned input gains a full block; for example, 13 bytes
		// with block 8 gives n=3 and 16 bytes whose last three are 3.
		int n = blockSize - data.length % blockSize;
		byte[] padded = Arrays.copyOf(data, data.length + n);
		Arrays.fill(padded, data.length, padded.length, (byte) n);
		return padded;
	}

	private byte[] unpad(byte[] data) throws BadPaddingException {
		// Empty input gives n=0, which the range check rejects.
		int n = data.length == 0 ? 0 : data[data.length - 1];
		if (n < 1 || n > blockSize || n > data.length) {
			throw new BadPaddingException("Given final block not properly padded");
		}
		// Every padding byte must equal n; for example, n=5 needs the last five bytes all to be 5.
		for (int i = data.length - n; i < data.length; i++) {
			if (data[i] != n) {
				throw new BadPaddingException("Given final block not properly padded");
			}
		}
		return Arrays.copyOf(data, data.length - n);
	}
}
