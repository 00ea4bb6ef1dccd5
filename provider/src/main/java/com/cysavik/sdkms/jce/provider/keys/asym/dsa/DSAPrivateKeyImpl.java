package com.cysavik.sdkms.jce.provider.keys.asym.dsa;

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
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.slf4j.LoggerFactory;

/**
 * Private DSA key tied to a service object. The parameters come from the object's public key; the
 * PKCS#8 value, and x in it, are fetched lazily and only for keys that allow EXPORT.
 */
public class DSAPrivateKeyImpl implements DSAPrivateKey, SdkmsKey {

	private static final long serialVersionUID = 1L;
	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(DSAPrivateKeyImpl.class));
	private final SobjectDescriptor descriptor;
	private final DSAParams params;
	private final boolean isExportable;
	private byte[] encoded;

	/**
	 * Construction makes a service lookup for the key object.
	 */
	public DSAPrivateKeyImpl(SobjectDescriptor descriptor) {
		this(SdkmsKeyService.getKeyObject(descriptor));
	}

	public DSAPrivateKeyImpl(KeyObject keyObject) {
		this.descriptor = SdkmsKeyService.getKeyDescriptor(keyObject);
		this.params = DSAPublicKeyImpl.parse(keyObject).getParams();
		this.isExportable = keyObject.getKeyOps() != null && keyObject.getKeyOps().contains(KeyOperations.EXPORT);
	}

	@Override
	public String getAlgorithm() {
		return "DSA";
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

	/** x of an exportable key; null otherwise. */
	@Override
	public BigInteger getX() {
		byte[] value = getEncoded();
		if (value == null) {
			return null;
		}
		try {
			return ((DSAPrivateKey) KeyFactory.getInstance("DSA").generatePrivate(new PKCS8EncodedKeySpec(value))).getX();
		} catch (GeneralSecurityException e) {
			LOGGER.logAndRaiseProviderException("Unable to decode DSA private key", e);
			return null;
		}
	}

	@Override
	public DSAParams getParams() {
		return params;
	}

	@Override
	public SobjectDescriptor getKeyDescriptor() {
		return descriptor;
	}
}
