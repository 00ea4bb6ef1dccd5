/*
 * Static helpers that turn triple-DES generate and import calls into SdkmsCommonService requests
 * for "DESede". Each method builds an SobjectRequest from the size and allowed operations, then
 * either generates a key or imports the supplied bytes. An ApiException is handed to the logger
 * with the key size in its message. If the logger returns, the method returns null.
 */
package com.cysavik.sdkms.jce.provider.keys.sym.desede;

import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsCommonService;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.util.List;

import org.slf4j.LoggerFactory;

public final class SdkmsDesede {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(
            LoggerFactory.getLogger(SdkmsDesede.class));

    public static KeyObject generateKeyForDesedeOperation(final Integer keySize,
            final List<KeyOperations> allowedKeyOperations, final  boolean isTransientKey) {
        // Remains null when the request fails and the logger does not throw.
        KeyObject keyObject = null;
        try {
            final SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(keySize,
                    allowedKeyOperations, isTransientKey, "DESede");
            keyObject = SdkmsCommonService.generateKeyForAlgorithm(sObjReq, "DESede");
        } catch (final ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Error during TripleDES/DESede Key generation keySize : " + keySize,
                    apiException);
        }
        return keyObject;
    }

    public static KeyObject importKeyForDesedeOperation(final Integer keySize,
            final List<KeyOperations> allowedKeyOperations, final byte[] keyMaterial) {
        KeyObject keyObject = null;
        try {
            // No transient flag applies to an import, so null is passed for it. Unlike the DES
            // import, no alias is ever set.
            final SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(keySize,
                    allowedKeyOperations, null, "DESede");

            // A null keyMaterial leaves the value unset but still sends the import request.
            if (keyMaterial != null) {
                sObjReq.setValue(keyMaterial);
            }

            keyObject = SdkmsCommonService.importKeyForAlgorithm(sObjReq, "DESede");
        } catch (final ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Error during TripleDES/DESede Key Import keySize : " + keySize,
                    apiException);
        }
        return keyObject;
    }

}
