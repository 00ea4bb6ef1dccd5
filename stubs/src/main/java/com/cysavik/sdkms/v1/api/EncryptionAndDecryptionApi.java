/*
 * Stand-in for the DSM client library (see README): only the members the provider calls, served
 * in-process by the stand-in DSM.
 */
package com.cysavik.sdkms.v1.api;

import com.cysavik.dsm.standin.DsmStore;
import com.cysavik.sdkms.v1.ApiClient;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.DecryptRequestEx;
import com.cysavik.sdkms.v1.model.DecryptResponse;
import com.cysavik.sdkms.v1.model.EncryptRequestEx;
import com.cysavik.sdkms.v1.model.EncryptResponse;

public class EncryptionAndDecryptionApi {
    private final ApiClient apiClient;

    public EncryptionAndDecryptionApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public EncryptResponse encryptEx(EncryptRequestEx r) throws ApiException {
        return apiClient.serve(() -> {
            byte[][] out = DsmStore.encrypt(SecurityObjectsApi.find(r.getKey()), name(r.getAlg()), name(r.getMode()),
                    r.getPlain(), r.getIv(), r.getTagLen(), r.getAd());
            return new EncryptResponse(out[0], out[1], out[2]);
        });
    }

    public DecryptResponse decryptEx(DecryptRequestEx r) throws ApiException {
        return apiClient.serve(() -> new DecryptResponse(DsmStore.decrypt(SecurityObjectsApi.find(r.getKey()),
                name(r.getAlg()), name(r.getMode()), r.getCipher(), r.getIv(), r.getTag())));
    }

    static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }
}
