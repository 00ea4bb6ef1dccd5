/*
 * Stand-in for the DSM client library (see README): only the members the provider calls, served
 * in-process by the stand-in DSM.
 */
package com.cysavik.sdkms.v1.api;

import com.cysavik.dsm.standin.DsmException;
import com.cysavik.dsm.standin.DsmStore;
import com.cysavik.sdkms.v1.ApiClient;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.AuthResponse;
import com.cysavik.sdkms.v1.model.VersionResponse;

public class AuthenticationApi {
    /** The version the stand-in DSM reports. */
    public static final String SERVER_VERSION = "1.0.0-standin";

    private final ApiClient apiClient;

    public AuthenticationApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** Logs in with the client's API key and answers a fresh bearer token. */
    public AuthResponse authorize() throws ApiException {
        try {
            return new AuthResponse(DsmStore.login(apiClient.getBasicAuthString()));
        } catch (DsmException e) {
            throw new ApiException(e.getCode(), e.getMessage());
        }
    }

    public VersionResponse getServerVersion() throws ApiException {
        return new VersionResponse(SERVER_VERSION);
    }

    public void terminate() throws ApiException {
        apiClient.serve(() -> {
            DsmStore.logout(apiClient.getBearerToken());
            return null;
        });
    }
}
