/*
 * A service-held key reported as "DESede"; construction and every other behaviour are inherited
 * from SdkmsSecretKey.
 */
package com.cysavik.sdkms.jce.provider.keys.sym.desede;

import com.cysavik.sdkms.jce.provider.keys.SdkmsSecretKey;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

public final class SdkmsDESedeKey extends SdkmsSecretKey {

    private static final long serialVersionUID = 9216526964857105783L;

    public SdkmsDESedeKey(SobjectDescriptor descriptor) {
        super(descriptor);
    }

    public SdkmsDESedeKey(KeyObject keyObject) {
        super(keyObject);
    }
    
    /**
     * This constructor is deprecated in favour of {@link SdkmsDESedeKey#SdkmsDESedeKey(SobjectDescriptor)}.
     */
    @Deprecated
    public SdkmsDESedeKey(String keyId, Integer keySize, String transientKey) {
        // Wraps the key id and transient key in a descriptor, then sets the inherited keySize
        // field, which the descriptor alone does not supply.
        this(new SobjectDescriptor().kid(keyId).transientKey(transientKey));
        this.keySize = keySize;
    }

	@Override
	public String getAlgorithm() {
		// The name DESedeSecretKeyFactory.engineTranslateKey compares against, ignoring case.
		return "DESede";
	}
}
