/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1;

import com.cysavik.dsm.standin.DsmException;
import com.cysavik.sdkms.v1.auth.ApiKeyAuth;

/**
 * Holds the client's settings and credentials. The endpoint, connection and failover settings are
 * accepted and stored; the calls are served in-process by the stand-in DSM.
 */
public class ApiClient {
    private final ApiKeyAuth bearerToken = new ApiKeyAuth();
    private String basicAuthString;
    private String basePath;
    private int maxConnections;
    private long keepAliveDuration;
    private int requestRetryInterval;
    private int maxRequestRetries;
    private int endpointHealthCheckInterval;
    private HostsResolutionStrategy hostsResolutionStrategy;
    private boolean clientSideFailoverEnabled;

    /** A call the stand-in DSM serves. */
    public interface Call<T> {
        T run() throws DsmException;
    }

    public void setBasicAuthString(String basicAuthString) {
        this.basicAuthString = basicAuthString;
    }

    public String getBasicAuthString() {
        return basicAuthString;
    }

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public ApiClient setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
        return this;
    }

    public ApiClient setKeepAliveDuration(long keepAliveDuration) {
        this.keepAliveDuration = keepAliveDuration;
        return this;
    }

    public ApiClient setRequestRetryInterval(int requestRetryInterval) {
        this.requestRetryInterval = requestRetryInterval;
        return this;
    }

    public ApiClient setMaxRequestRetries(int maxRequestRetries) {
        this.maxRequestRetries = maxRequestRetries;
        return this;
    }

    public ApiClient setEndpointHealthCheckInterval(int endpointHealthCheckInterval) {
        this.endpointHealthCheckInterval = endpointHealthCheckInterval;
        return this;
    }

    public ApiClient setHostsResolutionStrategy(HostsResolutionStrategy hostsResolutionStrategy) {
        this.hostsResolutionStrategy = hostsResolutionStrategy;
        return this;
    }

    public ApiClient setClientSideFailoverEnabled(boolean clientSideFailoverEnabled) {
        this.clientSideFailoverEnabled = clientSideFailoverEnabled;
        return this;
    }

    /** Only "bearerToken" is known. */
    public ApiKeyAuth getAuthentication(String name) {
        return "bearerToken".equals(name) ? bearerToken : null;
    }

    /** The session token this client sends, null before a login. */
    public String getBearerToken() {
        return "Bearer".equals(bearerToken.getApiKeyPrefix()) ? bearerToken.getApiKey() : null;
    }

    public void graceFullShutdown() {
        bearerToken.setApiKey(null);
    }

    /** Runs a call that needs a session; the server's errors come back as ApiException. */
    public <T> T serve(Call<T> call) throws ApiException {
        try {
            com.cysavik.dsm.standin.DsmStore.checkSession(getBearerToken());
            return call.run();
        } catch (DsmException e) {
            throw new ApiException(e.getCode(), e.getMessage());
        }
    }
}
