/*
 * Turns RSA generation and import arguments into an SobjectRequest and sends it through
 * SdkmsCommonService. Both public methods build the base request in rsaRequest, which adds the RSA
 * policies and the group. Import then also sets the key value and the name. An ApiException is
 * logged and rethrown as a ProviderException, so a failure never returns the null that each method
 * starts with.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.rsa;

import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsCommonService;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.RsaEncryptionPolicy;
import com.cysavik.sdkms.v1.model.RsaOptions;
import com.cysavik.sdkms.v1.model.RsaSignaturePolicy;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Static helpers that create or import RSA security objects through the common service, with the
 * policies, group and alias they are given.
 */
public class SdKmsRsa {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(SdKmsRsa.class));

    public static KeyObject generateKeyForRsaOperation(int keySize, List<KeyOperations> allowedKeyOperations,
            RsaEncryptionPolicy encryptionPolicy, RsaSignaturePolicy signaturePolicy, String groupId,
            boolean isTransientKey) {
        KeyObject keyObject = null;
        try {
            SobjectRequest sObjReq = rsaRequest(keySize, allowedKeyOperations, isTransientKey, encryptionPolicy,
                    signaturePolicy, groupId);
            // The request carries the caller's key size and transient flag, and the service
            // answers with the generated object.
            keyObject = SdkmsCommonService.generateKeyForAlgorithm(sObjReq, "RSA");
        } catch (ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Error during RSA Key generation keySize : " + keySize, apiException);
        }
        return keyObject;
    }

    public static KeyObject importKeyForRsaOperation(List<KeyOperations> allowedKeyOperations, byte[] keyMaterial,
            RsaEncryptionPolicy encryptionPolicy, RsaSignaturePolicy signaturePolicy, String groupId, String alias) {
        KeyObject keyObject = null;
        try {
            // Import passes null for the size and for the transient flag, so
            // getSObjectRequestForAlgorithm gets neither.
            SobjectRequest sObjReq = rsaRequest(null, allowedKeyOperations, null, encryptionPolicy, signaturePolicy,
                    groupId);
            // Without material the request is still sent, just with no value set.
            if (keyMaterial != null) {
                sObjReq.setValue(keyMaterial);
            }
            // An empty alias is treated like null and sets no name on the request.
            if (alias != null && !alias.isEmpty()) {
                sObjReq.setName(alias);
            }
            keyObject = SdkmsCommonService.importKeyForAlgorithm(sObjReq, "RSA");
        } catch (ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Error during RSA Key import", apiException);
        }
        return keyObject;
    }

    /** A null policy or group leaves the service's default. */
    private static SobjectRequest rsaRequest(Integer keySize, List<KeyOperations> allowedKeyOperations,
            Boolean isTransientKey, RsaEncryptionPolicy encryptionPolicy, RsaSignaturePolicy signaturePolicy,
            String groupId) {
        SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(keySize, allowedKeyOperations,
                isTransientKey, "RSA");
        // RsaOptions is set only when at least one policy is given. Each given policy becomes a
        // one-element list and the other stays null. For example, an encryption policy alone gives
        // encryptionPolicy [that policy] and signaturePolicy null.
        if (encryptionPolicy != null || signaturePolicy != null) {
            sObjReq.setRsa(new RsaOptions()
                    .encryptionPolicy(encryptionPolicy == null ? null : Collections.singletonList(encryptionPolicy))
                    .signaturePolicy(signaturePolicy == null ? null : Collections.singletonList(signaturePolicy)));
        }
        if (groupId != null) {
            sObjReq.setGroupId(groupId);
        }
        return sObjReq;
    }
}
