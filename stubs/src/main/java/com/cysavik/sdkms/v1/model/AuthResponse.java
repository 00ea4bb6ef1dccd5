/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class AuthResponse {
    private final String accessToken;

    public AuthResponse(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
