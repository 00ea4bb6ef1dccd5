/*
 * Represents a secret key held on the key management service. Its size, exportability and key
 * material are fetched lazily and cached. The key can be built from a descriptor alone, in which
 * case metadata is loaded on first use, or from a fetched key object, in which case metadata is
 * loaded at once. Loading metadata also updates the shared descriptor in place: its transient key,
 * kid and name. The name is kept only when the accelerator configuration is on.
 */
package com.cysavik.sdkms.jce.provider.keys;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.jce.provider.util.ProviderUtil;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import javax.crypto.SecretKey;

import org.slf4j.LoggerFactory;

public abstract class SdkmsSecretKey implements SecretKey, SdkmsCipherKey {

	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(SdkmsSecretKey.class));
	private final SobjectDescriptor descriptor;
	protected Integer keySize;
	private byte[] encoded;
	/**
	 * null means metadata has not been loaded yet; getEncoded uses this to decide whether to fetch
	 * the key object.
	 */
	private Boolean isExportable = null;

	public SdkmsSecretKey(SobjectDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public SdkmsSecretKey(KeyObject keyObject) {
		this.descriptor = SdkmsKeyService.getKeyDescriptor(keyObject);
		initFromKeyObject(keyObject);
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

	@Override
	public byte[] getEncoded() {
		if (isExportable == null) {
			KeyObject keyObject = SdkmsKeyService.getKeyObject(descriptor);
			initFromKeyObject(keyObject);
		}

		// For an exportable key the material is fetched once and cached. For a non-exportable key
		// the call only logs, and encoded stays null, so null is returned.
		if(isExportable){
			if (encoded == null) {
				encoded = SdkmsKeyService.getKeyValue(descriptor);
			}
		} else {
			LOGGER.info("Trying to get key material of a non exportable key: " + ProviderUtil.toStringSobjectDescriptor(descriptor));
		}

		return encoded;
	}

	@Override
	public Integer getKeySize() {
		if (keySize != null) {
			return keySize;
		}
		// If the service reports a null size, the cache stays empty and every later call fetches
		// the key object again.
		KeyObject keyObject = SdkmsKeyService.getKeyObject(descriptor);
		initFromKeyObject(keyObject);
		return keySize;
	}

	private void initFromKeyObject(KeyObject keyObject) {
		this.keySize = keyObject.getKeySize();
		// A key counts as exportable only when its operation list is present and contains EXPORT;
		// a missing list means not exportable.
		this.isExportable = keyObject.getKeyOps() != null && keyObject.getKeyOps().contains(KeyOperations.EXPORT);

		// These setters change the descriptor object returned by getKeyDescriptor, so every holder
		// of that descriptor sees the updated fields.
		descriptor.setTransientKey(keyObject.getTransientKey());
		descriptor.setKid(keyObject.getKid());
		if (Configuration.getInstance().isDSMAccelerator()) {
			descriptor.setName(keyObject.getName());
		} else {
			descriptor.setName(null);
		}
	}

	@Override
	public SobjectDescriptor getKeyDescriptor() {
		return descriptor;
	}
}
