package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.v1.ApiClient;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.api.AuthenticationApi;
import com.cysavik.sdkms.v1.auth.ApiKeyAuth;
import com.cysavik.sdkms.v1.model.AuthResponse;
import com.cysavik.sdkms.v1.model.VersionResponse;

import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * ApiClientSetup class is responsible for setting the server url for Api requests and
 * take care of authentication once per session.
 *
 */
public class ApiClientSetup {
    /** The Logger Instance. */
    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger("SDKMS-API"));

    /**
     * Either a 401 or 403 status, or a message containing one of these texts, marks the session as
     * dead. ensureValidSession then logs in again once.
     */
    private static final List<Integer> invalidSessionCodes = Arrays.asList(401, 403);
    private static final List<String> invalidSessionMessages = Arrays.asList("Session does not exist", "Session has expired");
    /** Instance variable holding the singleton instance *. */
    private static volatile ApiClientSetup instance;

    /** Cysavik Api Client reference.*/
    private ApiClient apiClient;

    /** Returns the singleton object of the ApiClientSetup .
     *
     * @return ApiClientSetup instance */
    public static ApiClientSetup initialize() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each building a client.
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
        }
        return instance;
    }


    /**
     * Runs the command. On a session error it logs in once and runs the command again. A second
     * failure is not caught, so it propagates, and other errors are rethrown unchanged. Because a
     * command may run twice, it must tolerate being repeated.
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
        /*
         * The API key needed for establishing requests between client and the
         * Cysavik SDKMS needs to be set before any client side communication.
         */
        Configuration configuration = Configuration.getInstance();
        this.apiClient = new ApiClient();
        // The API key is sent as basic auth. makeLoginRequest later exchanges it for a bearer
        // token.
        this.apiClient.setBasicAuthString(configuration.getSdkmsApiKey());
        this.apiClient.setBasePath(configuration.getSdkmsServerUrl())
                .setMaxConnections(configuration.getMaxConn())
                .setKeepAliveDuration(configuration.getKeepAliveDuration());
        // Retry, health-check and host-resolution settings are applied only when failover is
        // enabled. Otherwise the ApiClient keeps its own defaults.
        if (configuration.isClientSideFailoverEnabled()) {
            this.apiClient.setRequestRetryInterval(configuration.getRequestRetryInterval())
                    .setMaxRequestRetries(configuration.getMaxRequestRetries())
                    .setEndpointHealthCheckInterval(configuration.getEndpointHealthCheckInterval())
                    .setHostsResolutionStrategy(configuration.getDomainResolutionStrategy())
                    .setClientSideFailoverEnabled(true);
        }
    }

    /**
     * Returns false for the listed codes or messages. Any other error counts as unrelated to the
     * session, so ensureValidSession rethrows it without re-login.
     */
    public boolean isSessionValid(ApiException apiException) {
        if (invalidSessionCodes.contains(apiException.getCode())) {
            return false;
        } else if (invalidSessionMessages.stream().anyMatch((invalidMessage) -> apiException.getMessage().contains(invalidMessage))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The method will execute the authentication with Cysavik Service
     * using which bearer token is retrieved and set for further interaction
     * with Cysavik service.
     */
    public void makeLoginRequest() {
        try {
            AuthenticationApi authenticationApi = new AuthenticationApi(this.apiClient);
            /** Cysavik Service interaction for authentication */
            AuthResponse authResponse = authenticationApi.authorize();
            /** Retrieves the bearer token and sets it for further usage*/
            String bearerToken = authResponse.getAccessToken();
            // The token is stored in the "bearerToken" auth entry with the "Bearer" prefix. Every
            // later request through this apiClient carries it.
            ApiKeyAuth bearerAuth = (ApiKeyAuth) this.apiClient.getAuthentication("bearerToken");
            bearerAuth.setApiKey(bearerToken);
            bearerAuth.setApiKeyPrefix("Bearer");
        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("SDKMS authentication Failed", e);
        }
    }

    public String getServerVersion() {
        try {
            AuthenticationApi authenticationApi = new AuthenticationApi(this.apiClient);
            // Cysavik service interaction for getting server version
            VersionResponse versionResponse = authenticationApi.getServerVersion();
            return versionResponse.getVersion();

        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("SDKMS version fetch failed", e);
        }
        // Reached only if logAndRaiseProviderException returns.
        return null;
    }

        /**
         * Terminates the session and does the graceful shutdown of ApiClient.
         */
    public void logout() {
        try {
            LOGGER.info("Session Termination");
            AuthenticationApi authenticationApi = new AuthenticationApi(apiClient);
            authenticationApi.terminate();
        } catch (com.cysavik.sdkms.v1.ApiException e) {
            // Exception can be ignored, as Session might already get expired
        }
        // Shutdown runs whether or not terminate succeeded.
        apiClient.graceFullShutdown();
    }

    /** Returns the configured SDKMS api client
     *
     * @return  Api client instance */
    public ApiClient getApiClient() {
        return this.apiClient;
    }
}
