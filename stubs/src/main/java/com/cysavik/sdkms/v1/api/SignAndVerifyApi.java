/*
 * Stand-in for the DSM client library (see README): only the members the provider calls, served
 * in-process by the stand-in DSM.
 */
package com.cysavik.sdkms.v1.api;

import com.cysavik.dsm.standin.DsmStore;
import com.cysavik.sdkms.v1.ApiClient;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.SignRequestEx;
import com.cysavik.sdkms.v1.model.SignResponse;
import com.cysavik.sdkms.v1.model.SignatureMode;
import com.cysavik.sdkms.v1.model.VerifyRequestEx;
import com.cysavik.sdkms.v1.model.VerifyResponse;

public class SignAndVerifyApi {
    private final ApiClient apiClient;

    public SignAndVerifyApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public SignResponse signEx(SignRequestEx r) throws ApiException {
        return apiClient.serve(() -> new SignResponse(DsmStore.sign(SecurityObjectsApi.find(r.getKey()),
                EncryptionAndDecryptionApi.name(r.getHashAlg()), r.getHash(), r.getData(), pssHash(r.getMode()), false)));
    }

    public VerifyResponse verifyEx(VerifyRequestEx r) throws ApiException {
        return apiClient.serve(() -> new VerifyResponse(DsmStore.verify(SecurityObjectsApi.find(r.getKey()),
                EncryptionAndDecryptionApi.name(r.getHashAlg()), r.getHash(), r.getData(), pssHash(r.getMode()),
                r.getSignature())));
    }

    /** The MGF1 hash of a PSS mode; null for PKCS#1 v1.5 or no mode. */
    private static String pssHash(SignatureMode mode) {
        if (mode == null || mode.getPSS() == null) {
            return null;
        }
        return mode.getPSS().getMgf().getMgf1().getHash().name();
    }
}
