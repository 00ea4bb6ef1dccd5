/*
 * Stand-in for the DSM client library (see README): only the members the provider calls, served
 * in-process by the stand-in DSM.
 */
package com.cysavik.sdkms.v1.api;

import com.cysavik.dsm.standin.DsmStore;
import com.cysavik.sdkms.v1.ApiClient;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.DigestRequest;
import com.cysavik.sdkms.v1.model.DigestResponse;

public class DigestApi {
    private final ApiClient apiClient;

    public DigestApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public DigestResponse computeDigest(DigestRequest r) throws ApiException {
        return apiClient.serve(() -> new DigestResponse(DsmStore.digest(EncryptionAndDecryptionApi.name(r.getAlg()), r.getData())));
    }
}
