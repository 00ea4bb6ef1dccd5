/*
 * A DES-named handle to a key held by the key management service; all state and behaviour other
 * than the algorithm name come from SdkmsSecretKey.
 */
package com.cysavik.sdkms.jce.provider.keys.sym.des;

import com.cysavik.sdkms.jce.provider.keys.SdkmsSecretKey;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

public final class SdkmsDESKey extends SdkmsSecretKey {

    private static final long serialVersionUID = -9078924180180971349L;

    public SdkmsDESKey(SobjectDescriptor descriptor) {
        super(descriptor);
    }

    public SdkmsDESKey(KeyObject keyObject) {
        super(keyObject);
    }
    
    /**
     * This constructor is deprecated in favour of {@link SdkmsDESKey#SdkmsDESKey(SobjectDescriptor)}.
     */
    @Deprecated
    public SdkmsDESKey(String keyId, Integer keySize, String transientKey) {
        // Builds a descriptor from the key id and transient key, then sets the inherited keySize
        // field, which the descriptor route leaves to the superclass.
        this(new SobjectDescriptor().kid(keyId).transientKey(transientKey));
        this.keySize = keySize;
    }

    @Override
    public String getAlgorithm() {
        // Matches the algorithm name that DESSecretKeyFactory.engineTranslateKey checks for.
        return "DES";
    }
}
