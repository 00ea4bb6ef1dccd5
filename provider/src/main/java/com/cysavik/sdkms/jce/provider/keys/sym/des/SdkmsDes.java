/*
 * Static bridge from the DES generator and factory to SdkmsCommonService. Both methods build an
 * SobjectRequest for "DES" with the given size and operations, then either generate a key or
 * import the given bytes. Each ApiException is passed to the logger with the key size in the
 * message. If that call returns, the result is null.
 */
package com.cysavik.sdkms.jce.provider.keys.sym.des;

import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsCommonService;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.util.List;

import org.slf4j.LoggerFactory;

public final class SdkmsDes {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(
            LoggerFactory.getLogger(SdkmsDes.class));
    
    public static KeyObject generateKeyForDesOperation(final Integer keySize, final List<KeyOperations> allowedKeyOperations,
            final boolean isTransientKey) {
        // Stays null if the service call fails and the logger returns instead of throwing.
        KeyObject keyObject = null;
        try {
            final SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(
                keySize, allowedKeyOperations, isTransientKey, "DES");
            // The algorithm name is passed again here, in addition to the request built above.
            keyObject = SdkmsCommonService.generateKeyForAlgorithm(sObjReq, "DES");
        } catch (final ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Error during Des Key generation keySize : " + keySize,
                    apiException);
        }
        return keyObject;
    }

    /**
     * Unlike generation, no transient flag is known for an import, so null is passed for it.
     */
    public static KeyObject importKeyForDesOperation(final Integer keySize,
            final List<KeyOperations> allowedKeyOperations, final byte[] keyMaterial, final String alias) {
        KeyObject keyObject = null;
        try {
            final SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(keySize,
                    allowedKeyOperations, null, "DES");
            // A null keyMaterial still sends the request, just without a value.
            if (keyMaterial != null) {
                sObjReq.setValue(keyMaterial);
            }
            // An empty alias is treated like null, so the request keeps whatever name the builder
            // gave it, if any.
            if(alias != null && !alias.isEmpty()) {
                sObjReq.setName(alias);
            }
            keyObject = SdkmsCommonService.importKeyForAlgorithm(sObjReq, "DES");
        } catch (final ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Error during Des Key import keySize : " + keySize, apiException);
        }
        return keyObject;
    }
}
