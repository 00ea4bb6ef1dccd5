/*
 * Exposes a service object's DSA public key through the JDK's DSAPublicKey interface. The
 * constructor fetches the object by descriptor if needed, then parses its public key once with the
 * JDK KeyFactory, and every getter delegates to that parsed key. DSAPrivateKeyImpl also calls
 * parse to get its parameters. Any parse failure, including an object with no public key, becomes
 * a ProviderException.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.dsa;

import com.cysavik.sdkms.jce.provider.keys.SdkmsKey;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.LoggerFactory;

/**
 * Public DSA key tied to a service object; y and the parameters come from its X.509 public key,
 * which is also its encoding.
 */
public class DSAPublicKeyImpl implements DSAPublicKey, SdkmsKey {

	private static final long serialVersionUID = 1L;
	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(DSAPublicKeyImpl.class));
	private final SobjectDescriptor descriptor;
	private DSAPublicKey publicKey;

	public DSAPublicKeyImpl(SobjectDescriptor descriptor) {
		this(SdkmsKeyService.getKeyObject(descriptor));
	}

	public DSAPublicKeyImpl(KeyObject keyObject) {
		this.descriptor = SdkmsKeyService.getKeyDescriptor(keyObject);
		this.publicKey = parse(keyObject);
	}

	/** The object's public key as the JDK reads it. */
	static DSAPublicKey parse(KeyObject keyObject) {
		try {
			// A null public key makes the X509EncodedKeySpec constructor throw
			// NullPointerException, so that exception is caught together with
			// GeneralSecurityException.
			return (DSAPublicKey) KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(keyObject.getPubKey()));
		} catch (GeneralSecurityException | NullPointerException e) {
			// logAndRaiseProviderException always throws, so the return below is never reached and
			// callers get an exception rather than null.
			LOGGER.logAndRaiseProviderException("Unable to read the DSA public key", e);
			return null;
		}
	}

	@Override
	public String getAlgorithm() {
		return "DSA";
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		return publicKey.getEncoded();
	}

	@Override
	public BigInteger getY() {
		return publicKey.getY();
	}

	@Override
	public DSAParams getParams() {
		return publicKey.getParams();
	}

	@Override
	public SobjectDescriptor getKeyDescriptor() {
		return descriptor;
	}
}
