/*
 * Loads the JCE provider's settings and serves them through typed getters. A bundled properties
 * resource supplies the provider name, version and info, and it must exist. An optional user
 * properties file overrides environment variables key by key through getFromPropertyOrEnv; it is
 * named by the provider.config system property, or else looked up on the classpath. Loading also
 * sets JVM system properties: the SSL trust store, the log folder and a default for local digest.
 * One lazily created shared instance serves callers, and the initialize methods replace it, so
 * holders of the old instance keep its values.
 */
package com.cysavik.sdkms.jce.provider.config;

import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.ProviderException;
import java.util.Properties;

import org.slf4j.LoggerFactory;

public class Configuration {
    private static final String PROP_PROVIDER_NAME = "provider.name";
    private static final String PROP_PROVIDER_VERSION = "provider.version";
    private static final String PROP_PROVIDER_INFO = "provider.info";
    private static final String PROVIDER_CONFIG_PATH = "/sdkms-jce-provider.properties";
    /**
     * Returned by getKeepAliveDuration when the setting is missing or not a valid long.
     */
    private static final Long DEFAULT_KEEP_ALIVE = 5000L;

    // Environment Variables
    private static final String ENV_SDKMS_SERVER_URL = "CYSAVIK_API_ENDPOINT";
    private static final String ENV_SDKMS_API_KEY = "CYSAVIK_API_KEY";
    private static final String ENV_SDKMS_USE_LOCAL_DIGEST = "CYSAVIK_USE_LOCAL_DIGEST"; // if
                                                                                          // true,
                                                                                          // digest
                                                                                          // is
                                                                                          // calculate
                                                                                          // locally
                                                                                          // else
                                                                                          // on
                                                                                          // DSM
                                                                                          // server
    // Import the public key as a transient object
    private static final String ENV_PUBKEY_IMPORT_TRANSIENT = "CYSAVIK_PUBKEY_IMPORT_TRANSIENT";
    private static final String ENV_TRANSIENT_EXPORTABLE_AES = "CYSAVIK_TRANSIENT_EXPORTABLE_AES";
    private static final String ENV_CIPHER_SINGLEPART_ONLY = "CYSAVIK_CIPHER_SINGLEPART_ONLY";
    // Disable AES ECB mode
    private static final String ENV_AES_ECB_DISABLED = "AES_ECB_DISABLED";
    // maximum number of connections for the SDKMS RestClient connection pool
    private static final String ENV_SDKMS_MAX_CONN = "CYSAVIK_CONN_MAX";
    // SDKMS RestClient connection pool keepalive duration
    private static final String ENV_SDKMS_KEEP_ALIVE = "CYSAVIK_CONN_KEEPALIVE";


    //Logging Variables
    private static final String ENV_LOGGING_DEBUG = "CYSAVIK_LOG_DEBUG"; //Enable/Disable debug logs
    private static final String ENV_LOGGING_API = "CYSAVIK_LOG_API"; //Enable/Disable API logs
    private static final String ENV_LOGGING_LOCATION = "CYSAVIK_LOG_FOLDER"; //Location in which logs are to be stored

    private static final String TRUST_STORE_ENV_VAR = "CYSAVIK_SSL_TRUST_STORE";
    /**
     * JVM system property giving a file path for user settings; when it is set and non-empty,
     * /sdkms.properties on the classpath is not consulted.
     */
    private static final String USER_CONFIG_FILE_PROPERTY = "provider.config";
    private static final String USER_CONFIG_CLASSPATH = "/sdkms.properties";
    private static final String CYSAVIK_DSM_ACCELERATOR = "CYSAVIK_DSM_ACCELERATOR";

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(Configuration.class));
    /**
     * Bundled provider properties; only name, version and info are read from it.
     */
    private Properties configuration = new Properties();
    /**
     * User overrides consulted before environment variables; stays empty when no user file is
     * loaded.
     */
    private Properties userConfiguration = new Properties();
    private String apiEndpoint;
    private String apiKey;
    /**
     * A null value means not yet resolved; it is filled on the first getCipherSinglePartOnly call
     * unless initialize(boolean) set it first.
     */
    private Boolean cipherSinglePartOnly;

    private static Configuration instance;

    /**
     * Gets the instance of the configuration class
     *
     * @return Configuration instance
     */
    public static Configuration getInstance() {
        // Created on first use; later calls return the same object until an initialize method
        // replaces it.
        if (instance == null) {
            instance = new Configuration();
        }

        return instance;
    }

    public static Configuration initialize(String apiKey, String apiEndpoint) {
        // The arguments are passed in swapped order to match the constructor's (apiEndpoint,
        // apiKey) signature, so each field gets the right value; explicit values bypass the
        // environment lookup.
        instance = new Configuration(apiEndpoint, apiKey);
        return instance;
    }

    public static Configuration initialize(boolean cipherSinglePartOnly) {
        // Files and environment are read as usual, then the single-part flag is fixed so its
        // environment variable and user property are never consulted.
        instance = new Configuration();
        instance.cipherSinglePartOnly = cipherSinglePartOnly;
        return instance;
    }

    private Configuration(String apiEndpoint, String apiKey) {
        loadConfigurations();
        this.apiKey = apiKey;
        this.apiEndpoint = apiEndpoint;
        validateProperties();
    }

    /**
     * Reads a configuration file and loads them into a properties object
     */
    private Configuration() {
        // Loading must come first, because getFromPropertyOrEnv reads userConfiguration, which
        // loadConfigurations fills.
        loadConfigurations();
        this.apiEndpoint = getFromPropertyOrEnv(ENV_SDKMS_SERVER_URL);
        this.apiKey = getFromPropertyOrEnv(ENV_SDKMS_API_KEY);
        validateProperties();
    }

    /**
     * Loads the configurations from provider config and client config
     */
    private void loadConfigurations() {
        //Load provider config
        // The bundled provider properties are mandatory; without them construction fails with
        // ProviderException.
        try (InputStream inStream = Configuration.class.getResourceAsStream(PROVIDER_CONFIG_PATH)) {
            if (inStream == null) {
                throw new ProviderException("Provider property file not found");
            }
            configuration.load(inStream);
        } catch (IOException e) {
            LOGGER.error("Failed to load configuration file: " + PROVIDER_CONFIG_PATH);
            throw new ProviderException("Failed to load provider property file. " + e.getMessage(), e);
        }

        //Load user provided config
        if (System.getProperty(USER_CONFIG_FILE_PROPERTY) != null && !System.getProperty(USER_CONFIG_FILE_PROPERTY).isEmpty()) { //Check if user provided config file path
            // A missing or unreadable file only logs a warning, and the settings then come from
            // the environment alone.
            File configFile = new File(System.getProperty(USER_CONFIG_FILE_PROPERTY));
            try (InputStream configStream = new FileInputStream(configFile)) {
                userConfiguration.load(configStream);
            } catch (Exception e) {
                LOGGER.warn("Failed to load configuration file: " + System.getProperty(USER_CONFIG_FILE_PROPERTY), e);
            }
        } else { //Search for user provided config file in classpath
            // A missing classpath resource is silent; only a read failure is logged.
            try (InputStream inStream = Configuration.class.getResourceAsStream(USER_CONFIG_CLASSPATH)) {
                if (inStream != null) {
                    userConfiguration.load(inStream);
                }
            } catch (IOException e) {
                LOGGER.warn("Failed to load configuration file " + USER_CONFIG_CLASSPATH + " from classpath.", e);
            }
        }

        // Forcing http client to look for custom trust location when
        // CYSAVIK_SSL_TRUST_STORE is set
        if (System.getenv(TRUST_STORE_ENV_VAR) != null) {
            // Overrides any trust store path already set for the JVM.
            System.setProperty("javax.net.ssl.trustStore", System.getenv(TRUST_STORE_ENV_VAR));
        }
        LOGGER.info("javax.net.ssl.trustStore: " + System.getenv("CYSAVIK_SSL_TRUST_STORE"));

        if (getFromPropertyOrEnv(ENV_LOGGING_LOCATION) != null) {
            // The user file or environment value is also exposed as a JVM system property with the
            // same name.
            System.setProperty(ENV_LOGGING_LOCATION, getFromPropertyOrEnv(ENV_LOGGING_LOCATION));
        }

        if (getFromPropertyOrEnv(ENV_SDKMS_USE_LOCAL_DIGEST) == null) {
            // When neither the user file nor the environment defines it, this default makes
            // getLocalDigestEnabledFlag return true.
            System.setProperty(ENV_SDKMS_USE_LOCAL_DIGEST, "true");
        }
    }

    public String getProviderName() {
        return configuration.getProperty(PROP_PROVIDER_NAME);
    }

    public String getProviderInfo() {
        return configuration.getProperty(PROP_PROVIDER_INFO);
    }
    public Double getProviderVersion() {
        // Fallback value: for example "1.2" yields 1.2, while "abc" logs a warning and yields 0.1.
        Double version = 0.1;
        try {
            version = Double.parseDouble(configuration.getProperty(PROP_PROVIDER_VERSION));
        } catch (NumberFormatException ne) {
            LOGGER.warn(PROP_PROVIDER_VERSION + " should be an number. setting version to default value "+ version);
        }

        return version;
    }

    public boolean isAesEcbDisabled() {
        // Exact match, so "TRUE" counts as false here, unlike the case-insensitive check in
        // getLocalDigestEnabledFlag.
        return "true".equals(getFromPropertyOrEnv(ENV_AES_ECB_DISABLED));
    }

    public String getSdkmsApiKey() {
        return apiKey;
    }

    public String getSdkmsServerUrl() {
        return apiEndpoint;
    }

    public boolean getLocalDigestEnabledFlag() {
        // True if either source says true in any case; for example, a user file value "false" with
        // the system property "true" still gives true.
        return "true".equalsIgnoreCase(getFromPropertyOrEnv(ENV_SDKMS_USE_LOCAL_DIGEST))
                || "true".equalsIgnoreCase(System.getProperty(ENV_SDKMS_USE_LOCAL_DIGEST));
    }

    public int getMaxConn() {
        String maxConn = getFromPropertyOrEnv(ENV_SDKMS_MAX_CONN);
        try {
            // A null or non-numeric value, such as "ten", is caught below and gives 0; "20" gives
            // 20.
            return Integer.parseInt(maxConn);
        } catch (Exception e) {
            return 0;
        }
    }

    public long getKeepAliveDuration() {
        String keepAliveTime = getFromPropertyOrEnv(ENV_SDKMS_KEEP_ALIVE);
        try {
            // For example "30000" gives 30000, and an absent or non-numeric value gives
            // DEFAULT_KEEP_ALIVE.
            return Long.parseLong(keepAliveTime);
        } catch (Exception e) {
            return DEFAULT_KEEP_ALIVE;
        }
    }
    public boolean getTransientExportableAES() {
        return "true".equals(getFromPropertyOrEnv(ENV_TRANSIENT_EXPORTABLE_AES));
    }

    public boolean getTransientPubkeyImportOnlyFlag() {
        return "true".equals(getFromPropertyOrEnv(ENV_PUBKEY_IMPORT_TRANSIENT));
    }

    public boolean getCipherSinglePartOnly() {
        if (cipherSinglePartOnly == null) {
            // Cached after the first call, so later changes to the user file or environment are
            // not seen by this instance.
            cipherSinglePartOnly = "true".equals(getFromPropertyOrEnv(ENV_CIPHER_SINGLEPART_ONLY));
        }
        return cipherSinglePartOnly;
    }

    public boolean isDebugLogging(){
        return "true".equals(getFromPropertyOrEnv(ENV_LOGGING_DEBUG));
    }

    public boolean isAPILogging(){
        return "true".equals(getFromPropertyOrEnv(ENV_LOGGING_API));
    }

    public boolean isDSMAccelerator(){
        return "true".equals(getFromPropertyOrEnv(CYSAVIK_DSM_ACCELERATOR));
    }

    public String getLogLocation() {
        return getFromPropertyOrEnv(ENV_LOGGING_LOCATION);
    }

    private String getFromPropertyOrEnv(String property) {
        // An empty value in the user file counts as absent: "CYSAVIK_API_KEY=" falls back to the
        // environment variable, which may itself return null.
        if (userConfiguration.getProperty(property) != null && !userConfiguration.getProperty(property).isEmpty()) {
            return userConfiguration.getProperty(property);
        } else {
            return System.getenv(property);
        }
    }

    /**
     * Missing credentials only produce a warning, never an exception; with both missing the
     * message reads "CYSAVIK_API_ENDPOINT,CYSAVIK_API_KEY,".
     */
    private void validateProperties() {
        StringBuilder missingEnv = new StringBuilder();
        if (apiEndpoint == null) {
            missingEnv.append(ENV_SDKMS_SERVER_URL).append(",");
        }
        if (apiKey == null) {
            missingEnv.append(ENV_SDKMS_API_KEY).append(",");
        }
        // With only the key missing the message reads "Missing Properties: CYSAVIK_API_KEY,",
        // trailing comma included.
        if (missingEnv.length() > 0) {
            LOGGER.warn(String.format("Missing Properties: %s", new String(missingEnv)));
        }
    }
}
