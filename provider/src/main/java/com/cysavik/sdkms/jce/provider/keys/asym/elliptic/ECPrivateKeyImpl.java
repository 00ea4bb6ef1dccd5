package com.cysavik.sdkms.jce.provider.keys.asym.elliptic;

import com.cysavik.sdkms.jce.provider.keys.SdkmsKey;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.jce.provider.util.ProviderUtil;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.slf4j.LoggerFactory;

/**
 * Private EC key tied to a service object. Its PKCS#8 value, and the private value in it, are
 * fetched lazily and only for keys that allow EXPORT. Curve parameters stay null as in
 * ECPublicKeyImpl.
 */
public class ECPrivateKeyImpl implements ECPrivateKey, SdkmsKey {

	private static final long serialVersionUID = 1L;
	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(ECPrivateKeyImpl.class));
	private final SobjectDescriptor descriptor;
	private ECParameterSpec params;
	private boolean isExportable;
	private byte[] encoded;

	/**
	 * Construction makes a service lookup for the key object.
	 */
	public ECPrivateKeyImpl(SobjectDescriptor descriptor) {
		this.descriptor = descriptor;
		initFromKeyObject(SdkmsKeyService.getKeyObject(descriptor));
	}

	public ECPrivateKeyImpl(KeyObject keyObject) {
		this.descriptor = SdkmsKeyService.getKeyDescriptor(keyObject);
		initFromKeyObject(keyObject);
	}

	private void initFromKeyObject(KeyObject keyObject) {
		this.isExportable = keyObject.getKeyOps() != null && keyObject.getKeyOps().contains(KeyOperations.EXPORT);
		this.descriptor.setTransientKey(keyObject.getTransientKey());
		this.descriptor.setKid(keyObject.getKid());
	}

	@Override
	public String getAlgorithm() {
		return "EC";
	}

	@Override
	public String getFormat() {
		return "raw";
	}

	/** The PKCS#8 value for an exportable key, fetched once; null otherwise. */
	@Override
	public byte[] getEncoded() {
		if (isExportable) {
			if (encoded == null) {
				encoded = SdkmsKeyService.getKeyValue(descriptor);
			}
		} else {
			LOGGER.info("Trying to get key material of a non exportable key: "
					+ ProviderUtil.toStringSobjectDescriptor(descriptor));
		}
		return encoded;
	}

	/** The private value of an exportable key; null otherwise. */
	@Override
	public BigInteger getS() {
		byte[] value = getEncoded();
		if (value == null) {
			return null;
		}
		try {
			return ((ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(value))).getS();
		} catch (GeneralSecurityException e) {
			LOGGER.logAndRaiseProviderException("Unable to decode EC private key", e);
			return null;
		}
	}

	@Override
	public ECParameterSpec getParams() {
		return params;
	}

	@Override
	public SobjectDescriptor getKeyDescriptor() {
		return descriptor;
	}
}
