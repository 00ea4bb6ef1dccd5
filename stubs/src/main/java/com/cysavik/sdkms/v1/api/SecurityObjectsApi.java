/*
 * Stand-in for the DSM client library (see README): only the members the provider calls, served
 * in-process by the stand-in DSM.
 */
package com.cysavik.sdkms.v1.api;

import com.cysavik.dsm.standin.DsmStore;
import com.cysavik.sdkms.v1.ApiClient;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;
import com.cysavik.sdkms.v1.model.SobjectRequest;

public class SecurityObjectsApi {
    private final ApiClient apiClient;

    public SecurityObjectsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public KeyObject generateSecurityObject(SobjectRequest request) throws ApiException {
        return apiClient.serve(() -> new KeyObject(DsmStore.generate(request.toStoreRequest()), null));
    }

    public KeyObject importSecurityObject(SobjectRequest request) throws ApiException {
        return apiClient.serve(() -> new KeyObject(DsmStore.importObject(request.toStoreRequest()), null));
    }

    /** The object without its value. */
    public KeyObject getSecurityObject(SobjectDescriptor descriptor) throws ApiException {
        return apiClient.serve(() -> new KeyObject(find(descriptor), null));
    }

    /** The object with its value; refused unless the key allows EXPORT. */
    public KeyObject getSecurityObjectValue(SobjectDescriptor descriptor) throws ApiException {
        return apiClient.serve(() -> {
            DsmStore.Sobject s = find(descriptor);
            return new KeyObject(s, DsmStore.export(s));
        });
    }

    static DsmStore.Sobject find(SobjectDescriptor d) throws com.cysavik.dsm.standin.DsmException {
        return DsmStore.find(d.getKid(), d.getTransientKey(), d.getName());
    }
}
