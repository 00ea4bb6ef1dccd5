/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.auth;

public class ApiKeyAuth {
    private String apiKey;
    private String apiKeyPrefix;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKeyPrefix() {
        return apiKeyPrefix;
    }

    public void setApiKeyPrefix(String apiKeyPrefix) {
        this.apiKeyPrefix = apiKeyPrefix;
    }
}
