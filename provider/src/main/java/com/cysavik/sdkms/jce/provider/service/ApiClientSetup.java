/*
 * Keeps one lazily created ApiClient, configured from Configuration, and runs server commands
 * through it with a single retry after re-login when an error looks like a lost session. The
 * constructor sets the API key as basic auth, the server address and connection limits, and adds
 * failover settings only when they are enabled. makeLoginRequest exchanges that basic auth for an
 * access token and stores it on the client's "bearerToken" authentication; ensureValidSession
 * calls it after a session failure and then runs the command again. logout ends the session,
 * ignoring errors, and then shuts the client down.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.constants.ProviderConstants;
import com.cysavik.sdkms.v1.ApiClient;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.api.AuthenticationApi;
import com.cysavik.sdkms.v1.auth.ApiKeyAuth;
import com.cysavik.sdkms.v1.model.AuthResponse;
import com.cysavik.sdkms.v1.model.VersionResponse;

import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public class ApiClientSetup {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(
            LoggerFactory.getLogger("SDKMS-API"));

    /**
     * Responses with these codes count as a lost session whatever their message says.
     */
    private static final List<Integer> invalidSessionCodes = Arrays.asList(401,403);
    private static final List<String> invalidSessionMessages = Arrays.asList(ProviderConstants.INVALID_SESSION, ProviderConstants.EXPIRED_SESSION);

    /**
     * Volatile so that a thread reading a non-null value outside the lock sees a fully constructed
     * object.
     */
    private static volatile ApiClientSetup instance;
    private ApiClient apiClient;

    public static ApiClientSetup initialize() {
        // The first check skips the lock once the object exists; the second, inside the lock,
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (ApiClientSetup.class) {
                if (instance == null) {
                    instance = new ApiClientSetup();
                    LOGGER.debug("Created instance of ApiClientSetup");
                }
            }
        }
        return instance;
    }

    public static ApiClientSetup getInstance() {
        if (instance == null) {
            return initialize();
        } else {
            return instance;
        }
    }

    /**
     * Runs the command and returns its result; if it fails with an error judged a valid session,
     * that error is rethrown unchanged. Otherwise it logs in and runs the command once more, and
     * any failure of that second run propagates with no further retry. For example, a 401 leads to
     * a re-login and a second call.
     */
    public Object ensureValidSession(ISdkmsCommand command) throws ApiException {
        Object response = null;
        try {
            response = command.execute();
        } catch (ApiException apiException) {
            if (isSessionValid(apiException)) {
                throw apiException;
            } else {
                LOGGER.info("Session is expired. Trying re-login");
                makeLoginRequest();
                response = command.execute();
            }
        }
        return response;
    }

    private ApiClientSetup() {
        Configuration configuration = Configuration.getInstance();
        apiClient = new ApiClient();
        // This basic auth string is what the authorize call in makeLoginRequest uses to obtain a
        // token.
        apiClient.setBasicAuthString(configuration.getSdkmsApiKey());
        apiClient.setBasePath(configuration.getSdkmsServerUrl()).setMaxConnections(configuration.getMaxConn()).
                setKeepAliveDuration(configuration.getKeepAliveDuration());
        // Retry, health-check and host-resolution settings are applied only with failover on;
        // otherwise the client keeps its own defaults.
        if (configuration.isClientSideFailoverEnabled()) {
            apiClient.setRequestRetryInterval(configuration.getRequestRetryInterval()).setMaxRequestRetries(configuration.getMaxRequestRetries()).
                    setEndpointHealthCheckInterval(configuration.getEndpointHealthCheckInterval()).
                    setHostsResolutionStrategy(configuration.getDomainResolutionStrategy()).
                    setClientSideFailoverEnabled(true);
        }
    }

    public boolean isSessionValid(ApiException apiException) {
        if (invalidSessionCodes.contains(apiException.getCode())) {
            return false;
        }

        // Example: a 500 whose message contains either session constant still counts as invalid,
        // while a 500 with any other message counts as valid.
        return !invalidSessionMessages.stream().anyMatch(invalidMessage -> apiException.getMessage().contains(invalidMessage));
    }

    public void makeLoginRequest() {
        try {
            AuthResponse authResponse = new AuthenticationApi(apiClient).authorize();
            String bearerToken = authResponse.getAccessToken();
            // Putting the token and the "Bearer" prefix on this shared authentication makes later
            // requests from the same client carry it.
            ApiKeyAuth bearerAuth = (ApiKeyAuth) apiClient.getAuthentication("bearerToken");
            bearerAuth.setApiKey(bearerToken);
            bearerAuth.setApiKeyPrefix("Bearer");
        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("SDKMS authentication Failed", e);
        }
    }

    public String getServerVersion() {
        try {
            VersionResponse versionResponse = new AuthenticationApi(apiClient).getServerVersion();
            return versionResponse.getVersion();
        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("SDKMS version fetch failed", e);
        }
        // Reached only if the logger call returns instead of throwing.
        return null;
    }

    public void logout() {
        try {
            LOGGER.info("Session Termination");
            new AuthenticationApi(apiClient).terminate();
        } catch (ApiException apiException) {
            // Failures while terminating the session are ignored
        }
        // Runs whether or not terminate succeeded.
        apiClient.graceFullShutdown();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }
}
