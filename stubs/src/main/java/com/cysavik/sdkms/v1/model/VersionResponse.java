/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

public class VersionResponse {
    private final String version;

    public VersionResponse(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
