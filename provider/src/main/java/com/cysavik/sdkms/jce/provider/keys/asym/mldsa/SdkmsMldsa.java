/*
 * Creates and imports ML-DSA key objects through SdkmsCommonService, and maps an ML-DSA parameter
 * set to its named parameter spec. Both key methods build the request with no key size and pass
 * any ApiException to the logger's provider-exception call.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.mldsa;

import com.cysavik.sdkms.jce.provider.constants.AlgorithmParameters;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsCommonService;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.MlDsaOptions;
import com.cysavik.sdkms.v1.model.MlDsaParamSet;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.security.spec.NamedParameterSpec;
import java.util.List;

import org.slf4j.LoggerFactory;

public class SdkmsMldsa {
    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(SdkmsMldsa.class));

    /**
     * The parameter set and other ML-DSA settings travel in options, which are attached after the
     * common request is built. Because isTransientKey is a primitive that gets boxed, the
     * transient flag is always written.
     */
    public static KeyObject generateKeyPair(MlDsaOptions options, List<KeyOperations> allowedKeyOperations, boolean isTransientKey) {
        KeyObject keyObject = null;
        try {
            SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(null, allowedKeyOperations, isTransientKey,"MLDSA");
            sObjReq.setMldsa(options);
            keyObject = SdkmsCommonService.generateKeyForAlgorithm(sObjReq,"MLDSA");
        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("Error during ML-DSA Key generation", e);
        }
        // keyObject is still null here if the logger call returns without throwing.
        return keyObject;
    }

    /**
     * Compares the value strings without regard to case. An unlisted set gives null, and a null
     * param throws NullPointerException.
     */
    public static NamedParameterSpec getParameterSet(final MlDsaParamSet param) {
        if (param.getValue().equalsIgnoreCase(MlDsaParamSet.MLDSA44.getValue())) {
            return AlgorithmParameters.ML_DSA_44;
        } else if (param.getValue().equalsIgnoreCase(MlDsaParamSet.MLDSA65.getValue())) {
            return AlgorithmParameters.ML_DSA_65;
        } else if (param.getValue().equalsIgnoreCase(MlDsaParamSet.MLDSA87.getValue())) {
            return AlgorithmParameters.ML_DSA_87;
        } else {
            return null;
        }
    }

    /**
     * Passing null for the transient flag leaves that field unwritten. Non-null key material
     * becomes the request value. A non-empty alias replaces the random UUID name, while a null or
     * empty alias keeps it.
     */
    public static KeyObject importKey(List<KeyOperations> allowedKeyOperations, byte[] keyMaterial, String alias) {
        KeyObject keyObject = null;
        try {
            SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(null, allowedKeyOperations, null,"MLDSA");
            if (keyMaterial != null) {
                sObjReq.setValue(keyMaterial);
            }
            if (alias != null && !alias.isEmpty()) {
                sObjReq.setName(alias);
            }
            keyObject = SdkmsCommonService.importKeyForAlgorithm(sObjReq,"MLDSA");
        } catch (ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Failed to import MLDSA Key Pair", apiException);
        }
        return keyObject;
    }
}
