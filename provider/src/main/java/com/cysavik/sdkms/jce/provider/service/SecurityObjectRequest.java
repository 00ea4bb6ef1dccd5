/*
 * Wraps the generate and import calls of SecurityObjectsApi in ISdkmsCommand objects, runs them
 * through ApiClientSetup's ensureValidSession and casts the result to KeyObject. The API client is
 * fetched inside execute, so each run uses whatever client ApiClientSetup holds at that moment.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.api.SecurityObjectsApi;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.SobjectRequest;

/**
 * Sends security object requests to the service, each through ensureValidSession.
 */
public class SecurityObjectRequest {

    /**
     * An ApiException is not caught here; it reaches the caller, as it does for makeImport.
     */
    public KeyObject makeGenerate(final SobjectRequest sObjectReq) throws ApiException {
        return (KeyObject) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
            public Object execute() throws ApiException {
                return new SecurityObjectsApi(ApiClientSetup.getInstance().getApiClient()).generateSecurityObject(sObjectReq);
            }

            public String getDescription() {
                return "Generate security object";
            }
        });
    }

    public KeyObject makeImport(final SobjectRequest sObjectReq) throws ApiException {
        return (KeyObject) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
            public Object execute() throws ApiException {
                return new SecurityObjectsApi(ApiClientSetup.getInstance().getApiClient()).importSecurityObject(sObjectReq);
            }

            public String getDescription() {
                return "Import security object";
            }
        });
    }
}
