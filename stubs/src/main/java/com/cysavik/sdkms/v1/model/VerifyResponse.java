/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class VerifyResponse {
    private final Boolean result;

    public VerifyResponse(Boolean result) {
        this.result = result;
    }

    public Boolean getResult() {
        return result;
    }
}
