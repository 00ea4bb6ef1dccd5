/*
 * Loads the provider's settings from a bundled properties resource plus an optional user
 * properties file and answers typed lookups for the rest of the provider from one shared instance.
 * Construction reads both files, fills the static configMap, pushes a few values into JVM system
 * properties, then reads the endpoint and key and warns if either is null. Most getters go through
 * getFromPropertyOrEnv, so a user-config entry wins over the environment, and each getter falls
 * back to its own default when nothing is set. The initialize methods replace the shared instance,
 * so they must run before callers cache the result of getInstance.
 */
package com.cysavik.sdkms.jce.provider.config;

import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.HostsResolutionStrategy;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.ProviderException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class Configuration {
    private static final String PROP_PROVIDER_NAME = "provider.name";
    private static final String PROP_PROVIDER_VERSION = "provider.version";
    private static final String PROP_PROVIDER_INFO = "provider.info";
    private static final String PROVIDER_CONFIG_PATH = "/sdkms-jce-provider.properties";
    /**
     * Used by getKeepAliveDuration when the keep-alive setting is absent or not a valid long.
     */
    private static final Long DEFAULT_KEEP_ALIVE = 5000L;
    /**
     * Kept as a string because getCacheTTL returns the raw text rather than a number.
     */
    private static final String DEFAULT_CACHE_TTL = "3600";
    /**
     * RETRY_FOR has no entry in configMap, so it can only be overridden by a user-config key
     * literally named RETRY_FOR or by the environment.
     */
    private static final String DEFAULT_RETRY_FOR= "30000";

    private static final String ENV_SDKMS_SERVER_URL = "CYSAVIK_API_ENDPOINT";
    private static final String ENV_SDKMS_API_KEY = "CYSAVIK_API_KEY";
    private static final String ENV_SDKMS_USE_LOCAL_DIGEST = "CYSAVIK_USE_LOCAL_DIGEST";
    private static final String ENV_PUBKEY_IMPORT_TRANSIENT = "CYSAVIK_PUBKEY_IMPORT_TRANSIENT";
    private static final String ENV_TRANSIENT_EXPORTABLE_AES = "CYSAVIK_TRANSIENT_EXPORTABLE_AES";
    private static final String ENV_CIPHER_SINGLEPART_ONLY = "CYSAVIK_CIPHER_SINGLEPART_ONLY";
    private static final String ENV_AES_ECB_DISABLED = "AES_ECB_DISABLED";
    private static final String ENV_SDKMS_MAX_CONN = "CYSAVIK_CONN_MAX";
    private static final String ENV_SDKMS_KEEP_ALIVE = "CYSAVIK_CONN_KEEPALIVE";
    private static final String ENV_LOGGING_DEBUG = "CYSAVIK_LOG_DEBUG";
    private static final String ENV_LOGGING_API = "CYSAVIK_LOG_API";
    private static final String ENV_LOGGING_LOCATION = "CYSAVIK_LOG_FOLDER";
    private static final String TRUST_STORE_ENV_VAR = "CYSAVIK_SSL_TRUST_STORE";

    private static final String USER_CONFIG_FILE_PROPERTY = "provider.config";
    private static final String USER_CONFIG_CLASSPATH = "/sdkms.properties";
    private static final String ENV_ADD_KEY_OPS_OVERRIDE = "CYSAVIK_ADD_KEY_OPS_OVERRIDE";

    private static final String JAVA_SSL_KEYSTORE = "javax.net.ssl.keyStore";
    private static final String JAVA_SSL_KEYSTORE_PWD = "javax.net.ssl.keyStorePassword";

    private static final String CYSAVIK_DSM_ACCELERATOR = "dsm.accelerator";

    private static final String ENV_CA_FILE = "CA_FILE";
    private static final String ENV_CACHE_TTL = "CACHE_TTL";
    private static final String ENV_RETRY_FOR = "RETRY_FOR";
    
    private static final String ENV_CYSAVIK_DSM_REQUEST_RETRY_INTERVAL = "CYSAVIK_DSM_REQUEST_RETRY_INTERVAL";
    private static final String ENV_CYSAVIK_DSM_HEALTH_CHECK_INTERVAL = "CYSAVIK_DSM_HEALTH_CHECK_INTERVAL";
    private static final String ENV_CYSAVIK_DSM_MAX_REQUEST_RETRIES = "CYSAVIK_DSM_MAX_REQUEST_RETRIES";
    private static final String ENV_CYSAVIK_DSM_ENABLE_CLIENT_SIDE_FAILOVER = "CYSAVIK_DSM_ENABLE_CLIENT_SIDE_FAILOVER";
    private static final String ENV_CYSAVIK_DSM_NAME_RESOLUTION_STRATEGY = "CYSAVIK_DSM_NAME_RESOLUTION_STRATEGY";
    private static final String ENV_CYSAVIK_DSM_NAME_RESOLUTION_STRATEGY_STATIC = "static";
    private static final String ENV_CYSAVIK_DSM_NAME_RESOLUTION_STRATEGY_DYNAMIC = "dynamic";

    /**
     * Static and shared by every instance; buildConfigMap refills it on each construction with the
     * same pairs, so rebuilding is harmless.
     */
    private static final Map<String, String> configMap = new HashMap<>();
    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(Configuration.class));

    private Properties configuration = new Properties();
    private Properties userConfiguration = new Properties();

    private String apiEndpoint;
    private String apiKey;
    private Boolean cipherSinglePartOnly;

    /**
     * Replaced outright by either initialize method; getInstance only builds one when none exists
     * yet.
     */
    private static Configuration instance;

    /**
     * Synchronized so concurrent first calls construct a single instance, but the initialize
     * methods are not synchronized and can swap the instance afterwards.
     */
    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    /**
     * Takes the key before the endpoint, while the private constructor takes them in the opposite
     * order; the call below swaps them back.
     */
    public static Configuration initialize(String apiKey, String apiEndpoint) {
        instance = new Configuration(apiEndpoint, apiKey);
        return instance;
    }

    /**
     * Setting the field after construction means getCipherSinglePartOnly returns this value and
     * never consults the config or environment.
     */
    public static Configuration initialize(boolean cipherSinglePartOnly) {
        instance = new Configuration();
        instance.cipherSinglePartOnly = cipherSinglePartOnly;
        return instance;
    }

    /**
     * Files are loaded first so the side effects in loadConfigurations still happen, but the
     * explicit endpoint and key bypass any configured values.
     */
    private Configuration(String apiEndpoint, String apiKey) {
        loadConfigurations();
        this.apiKey = apiKey;
        this.apiEndpoint = apiEndpoint;
        validateProperties();
    }

    private Configuration() {
        loadConfigurations();
        apiEndpoint = getFromPropertyOrEnv(ENV_SDKMS_SERVER_URL);
        apiKey = getFromPropertyOrEnv(ENV_SDKMS_API_KEY);
        validateProperties();
    }


    /**
     * The bundled resource is mandatory and a failure ends construction with a ProviderException,
     * whereas a failure loading the user file only logs a warning and leaves userConfiguration
     * empty.
     */
    private void loadConfigurations() {
        try (InputStream inStream = Configuration.class.getResourceAsStream(PROVIDER_CONFIG_PATH)) {
            if (inStream == null) {
                throw new ProviderException("Provider property file not found");
            }
            configuration.load(inStream);
        } catch (IOException e) {
            LOGGER.error("Failed to load configuration file: " + PROVIDER_CONFIG_PATH);
            throw new ProviderException("Failed to load provider property file. " + e.getMessage(), e);
        }
        // Must run before the lookups further down, because getFromPropertyOrEnv uses configMap to
        // find the user-config name for each setting.
        buildConfigMap();
        //Look for user config
        if (System.getProperty(USER_CONFIG_FILE_PROPERTY) != null && !System.getProperty(USER_CONFIG_FILE_PROPERTY).isEmpty()) {
            File configFile = new File(System.getProperty(USER_CONFIG_FILE_PROPERTY));
            try (InputStream configStream = new FileInputStream(configFile)) {
                userConfiguration.load(configStream);
            } catch (Exception e) {
                LOGGER.warn("Failed to load configuration file: " + System.getProperty(USER_CONFIG_FILE_PROPERTY), e);
            }
        } else {
            try (InputStream inStream = Configuration.class.getResourceAsStream(USER_CONFIG_CLASSPATH)) {
                if (inStream != null) {
                    userConfiguration.load(inStream);
                }
            } catch (IOException e) {
                LOGGER.warn("Failed to load configuration file " + USER_CONFIG_CLASSPATH + " from classpath.", e);
            }
        }


        // Only the environment variable sets the JVM trust store here; an ssl.trust.store entry in
        // user config is not applied by this step.
        if (System.getenv(TRUST_STORE_ENV_VAR) != null) {
            System.setProperty("javax.net.ssl.trustStore", System.getenv(TRUST_STORE_ENV_VAR));
        }

        // Logs the raw environment value, so it prints null when the variable is unset even if a
        // trust store was configured another way.
        LOGGER.info("javax.net.ssl.trustStore: " + System.getenv(TRUST_STORE_ENV_VAR));

        // Exposes the configured log folder as a system property named after the environment
        // variable, read after user config has loaded.
        if (getFromPropertyOrEnv(ENV_LOGGING_LOCATION) != null) {
            System.setProperty(ENV_LOGGING_LOCATION, getFromPropertyOrEnv(ENV_LOGGING_LOCATION));
        }

        // Enable local digest operations by default
        if (getFromPropertyOrEnv(ENV_SDKMS_USE_LOCAL_DIGEST) == null) {
            // Only fires when neither user config nor the environment mentions the setting; an
            // explicit false leaves the property unset, so getLocalDigestEnabledFlag then returns
            // false.
            System.setProperty(ENV_SDKMS_USE_LOCAL_DIGEST, "true");
        }
    }

    /**
     * Key of the configuration map is environment variable name and
     * corresponding value will be the value in user configuration property file.
     */
    private void buildConfigMap() {
        configMap.put(ENV_SDKMS_SERVER_URL, "api.endpoint");
        configMap.put(ENV_SDKMS_API_KEY, "api.key");
        configMap.put(ENV_SDKMS_USE_LOCAL_DIGEST, "local.digest");
        configMap.put(ENV_PUBKEY_IMPORT_TRANSIENT, "public.import.transient");
        configMap.put(ENV_TRANSIENT_EXPORTABLE_AES, "transient.exportable.aes");
        configMap.put(ENV_CIPHER_SINGLEPART_ONLY, "cipher.singlepart.only");
        configMap.put(ENV_AES_ECB_DISABLED, "aes.ecb.disabled");
        configMap.put(ENV_SDKMS_MAX_CONN, "connection.max");
        configMap.put(ENV_SDKMS_KEEP_ALIVE, "connection.keepalive");
        configMap.put(ENV_LOGGING_DEBUG, "log.debug");
        configMap.put(ENV_LOGGING_API, "log.api");
        configMap.put(ENV_LOGGING_LOCATION, "log.folder");
        configMap.put(TRUST_STORE_ENV_VAR, "ssl.trust.store");
        configMap.put(ENV_CA_FILE, "ca.file");
        configMap.put(ENV_CACHE_TTL, "cache.ttl");
        configMap.put(ENV_ADD_KEY_OPS_OVERRIDE, "add_key_ops_override");
        configMap.put(ENV_CYSAVIK_DSM_ENABLE_CLIENT_SIDE_FAILOVER, "dsm.failover.enable");
        configMap.put(ENV_CYSAVIK_DSM_HEALTH_CHECK_INTERVAL, "dsm.failover.health_check.interval");
        configMap.put(ENV_CYSAVIK_DSM_MAX_REQUEST_RETRIES, "dsm.failover.max_request_retries");
        configMap.put(ENV_CYSAVIK_DSM_NAME_RESOLUTION_STRATEGY, "dsm.failover.host_resolution_strategy");
        configMap.put(ENV_CYSAVIK_DSM_REQUEST_RETRY_INTERVAL, "dsm.failover.request_retry.interval");
    }


    public String getProviderName() {
        return configuration.getProperty(PROP_PROVIDER_NAME);
    }

    public String getProviderInfo() {
        return configuration.getProperty(PROP_PROVIDER_INFO);
    }

    /**
     * Starts at 0.1 so a version such as "abc" falls back to that value after the warning; "1.2"
     * parses to 1.2.
     */
    public Double getProviderVersion() {
        Double version = 0.1;
        try {
            version= Double.parseDouble(configuration.getProperty(PROP_PROVIDER_VERSION));
        } catch (NumberFormatException ne) {
            LOGGER.warn(PROP_PROVIDER_VERSION+ " should be an number. setting version to default value "+version);
        }
        return version;
    }

    /**
     * The comparison is case-sensitive, so "TRUE" leaves ECB enabled.
     */
    public boolean isAesEcbDisabled() {
        return "true".equals(getFromPropertyOrEnv(ENV_AES_ECB_DISABLED));
    }

    public String getSdkmsApiKey() {
        return apiKey;
    }

    public String getSdkmsServerUrl() {
        return apiEndpoint;
    }

    /**
     * Reads the environment only, so a ca.file entry in user config is not consulted here.
     */
    public String getCafilePath() {
        return System.getenv(ENV_CA_FILE);
    }

    /**
     * Also environment-only; an unset CACHE_TTL yields "3600" and any value set is returned
     * unparsed.
     */
    public String getCacheTTL() {
        String ttlVal = System.getenv(ENV_CACHE_TTL);
        if (ttlVal == null) {
            ttlVal = DEFAULT_CACHE_TTL;
        }
        return ttlVal;
    }

    public String getRetryTimeout() {
        String retryVal = getFromPropertyOrEnv(ENV_RETRY_FOR);
        return StringUtils.isNotEmpty(retryVal) ? retryVal : DEFAULT_RETRY_FOR;
    }

    /**
     * Missing or empty gives 0; a non-numeric value lets NumberFormatException from
     * Integer.parseInt reach the caller.
     */
    public int getRequestRetryInterval() {
        String value = getFromPropertyOrEnv(ENV_CYSAVIK_DSM_REQUEST_RETRY_INTERVAL);
        return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : 0;
    }

    /**
     * Defaults to 1 rather than 0 when nothing is configured.
     */
    public int getMaxRequestRetries() {
        String value = getFromPropertyOrEnv(ENV_CYSAVIK_DSM_MAX_REQUEST_RETRIES);
        return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : 1;
    }

    public int getEndpointHealthCheckInterval() {
        String value = getFromPropertyOrEnv(ENV_CYSAVIK_DSM_HEALTH_CHECK_INTERVAL);
        return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : 0;
    }

    public boolean isClientSideFailoverEnabled() {
        String value = getFromPropertyOrEnv(ENV_CYSAVIK_DSM_ENABLE_CLIENT_SIDE_FAILOVER);
        // Boolean.valueOf ignores case, so "True" enables failover and any other text disables it.
        return StringUtils.isNotEmpty(value) ? Boolean.valueOf(value) : false;
    }

    /**
     * Matching uses contains and is case-sensitive, checking static first: "static,dynamic"
     * selects static, while "Dynamic" matches neither and falls back to static with a warning.
     */
    public HostsResolutionStrategy getDomainResolutionStrategy() {
        String value = getFromPropertyOrEnv(ENV_CYSAVIK_DSM_NAME_RESOLUTION_STRATEGY);
        if (value != null && value.contains(ENV_CYSAVIK_DSM_NAME_RESOLUTION_STRATEGY_STATIC)) {
            return new HostsResolutionStrategy.CommaSeparatedDomains();
        } else if (value != null && value.contains(ENV_CYSAVIK_DSM_NAME_RESOLUTION_STRATEGY_DYNAMIC)) {
            return new HostsResolutionStrategy.DynamicHostResolution();
        } else {
            LOGGER.warn("Domain resolution strategy is not configured properly. Defaulting to static resolution");
            return new HostsResolutionStrategy.CommaSeparatedDomains();
        }
    }

    public boolean getLocalDigestEnabledFlag() {
        // Checks the configured value and also the system property that loadConfigurations sets
        // when nothing is configured, which makes local digest the default.
        return "true".equalsIgnoreCase(getFromPropertyOrEnv(ENV_SDKMS_USE_LOCAL_DIGEST)) || "true".equalsIgnoreCase(System.getProperty(ENV_SDKMS_USE_LOCAL_DIGEST));
    }

    /**
     * Any parse failure, including an unset value that passes null to parseInt, yields 0.
     */
    public int getMaxConn() {
        String maxConn = getFromPropertyOrEnv(ENV_SDKMS_MAX_CONN);
        try {
            return Integer.parseInt(maxConn);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Falls back to 5000 whenever the value is missing or cannot be parsed as a long.
     */
    public long getKeepAliveDuration() {
        String keepAliveTime = getFromPropertyOrEnv(ENV_SDKMS_KEEP_ALIVE);
        try {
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

    /**
     * The first read is cached in the field, so later changes to user config or the environment
     * are not seen by this instance.
     */
    public boolean getCipherSinglePartOnly() {
        if (cipherSinglePartOnly == null) {
            cipherSinglePartOnly = "true".equals(getFromPropertyOrEnv(ENV_CIPHER_SINGLEPART_ONLY));
        }
        return cipherSinglePartOnly;
    }

    public boolean isDebugLogging() {
        return "true".equals(getFromPropertyOrEnv(ENV_LOGGING_DEBUG));
    }

    public boolean isAPILogging() {
        return "true".equals(getFromPropertyOrEnv(ENV_LOGGING_API));
    }

    /**
     * Reads only the bundled provider resource, so neither user config nor the environment can
     * change this flag.
     */
    public boolean isDSMAccelerator() {
        return "true".equals(configuration.getProperty(CYSAVIK_DSM_ACCELERATOR));
    }

    public String getLogLocation() {
        return getFromPropertyOrEnv(ENV_LOGGING_LOCATION);
    }

    /**
     * Returns null when javax.net.ssl.keyStore is unset or empty; no check is made that the file
     * exists.
     */
    public File getKeyStoreFile() {
        File keyStoreFile = null;
        String keyStoreFilePath = System.getProperty(JAVA_SSL_KEYSTORE);
        if(StringUtils.isNotEmpty(keyStoreFilePath)) {
            keyStoreFile = new File(keyStoreFilePath);
        }
        return keyStoreFile;
    }

    /**
     * An empty password property is reported as null rather than as an empty string.
     */
    public String getKeyStorePassword() {
        String keyStorePassword = null;
        if(StringUtils.isNotEmpty(System.getProperty(JAVA_SSL_KEYSTORE_PWD))) {
            keyStorePassword = System.getProperty(JAVA_SSL_KEYSTORE_PWD);
        }
        return keyStorePassword;
    }

    /**
     * This method will add to the allowed key operations
     * the operations defined in env ENV_ADD_KEY_OPS_OVERRIDE
     */
    public void addKeyOpsOverride(List<KeyOperations> allowedKeyOperations) {
        // A value such as "EXPORT, SIGN" splits into two trimmed tokens; EXPORT is handled and
        // SIGN goes to the rejection branch.
        String keyOpsStr = getFromPropertyOrEnv(ENV_ADD_KEY_OPS_OVERRIDE);
        if (keyOpsStr != null) {
            String[] keyOps = keyOpsStr.split(",");

            for (String keyOp : keyOps) {
                String trimmedWord = keyOp.trim();
                // only EXPORT may be added through the override
                if (trimmedWord.equalsIgnoreCase("EXPORT")) {
                    // The null check sits inside the EXPORT branch, so a null list passes
                    // unnoticed when the override is unset or holds no EXPORT token.
                    if (allowedKeyOperations == null) {
                        throw new IllegalArgumentException("Failed to perform Key Operation override. " +
                                "AllowedKeyOperations is null");
                    }
                    try {
                        // The indexOf check keeps EXPORT from being added twice, so
                        // "export,EXPORT" still adds it once; an unmodifiable list throws on add
                        // and is reported through the logger.
                        if (allowedKeyOperations.indexOf(KeyOperations.EXPORT) == -1)
                            allowedKeyOperations.add(KeyOperations.EXPORT);
                    } catch (Exception e) {
                        LOGGER.logAndRaiseProviderException("Failed to perform Key Operation override. " +
                                "AllowedKeyOperations list is immutable and does not support modifications", e);
                    }
                } else {
                    // Any other token, including an empty one from ",," in the value, is passed to
                    // the logger's logAndRaiseProviderException with no cause.
                    LOGGER.logAndRaiseProviderException(trimmedWord + " operation is either incorrect or currently not allowed for add key operation override.", null);
                }
            }
        }
    }

    /**
     * Returns true only when the API key parses as a UUID and javax.net.ssl.keyStore is set; a
     * non-UUID key is taken as ordinary key auth and logged at info level.
     */
    public boolean isCertBasedAuth(){
        boolean certBasedAuth = false;
        try {
            // UUID.fromString throws IllegalArgumentException for a key that is not in UUID form,
            // and that exception selects the non-certificate path below.
            UUID appId = UUID.fromString(apiKey);
            if(StringUtils.isNotEmpty(System.getProperty(JAVA_SSL_KEYSTORE))){
                certBasedAuth = true;
                LOGGER.info("SDKMS initialization for appId: "+appId);
            } else {
                LOGGER.warn("App Certificate and Key are not configured.");
            }
        } catch(IllegalArgumentException e) {
            LOGGER.info("SDKMS initialization not using appId");
        }
        return certBasedAuth;
    }

    private String getFromPropertyOrEnv(String property) {
        // Lookup order: user config under the environment variable name, then user config under
        // the mapped property name, then the environment. Blank config values are skipped. For
        // example, CYSAVIK_CONN_MAX=10 in the environment loses to connection.max=20 in user
        // config.
        if (StringUtils.isNotBlank(userConfiguration.getProperty(property))) {
            return userConfiguration.getProperty(property);
        } else {
            String propFromConfigMap = configMap.get(property);
            // The blank check on the mapped name covers settings with no configMap entry, such as
            // RETRY_FOR, which skip straight to the environment.
            if (StringUtils.isNotBlank(propFromConfigMap) && StringUtils.isNotBlank(userConfiguration.getProperty(propFromConfigMap))) {
                return userConfiguration.getProperty(propFromConfigMap);
            }
        }
        // May return null, and an environment value is returned even when empty, unlike the
        // blank-checked config values above.
        return System.getenv(property);
    }


    /**
     * Only logs a warning, so a missing endpoint or key does not stop construction. With both
     * missing, the message is "Missing Properties: CYSAVIK_API_ENDPOINT,CYSAVIK_API_KEY," with a
     * trailing comma.
     */
    private void validateProperties() {
        StringBuilder missingEnv = new StringBuilder();
        // Only null counts as missing, so an empty endpoint or key passes without a warning.
        if (apiEndpoint == null) {
            missingEnv.append(ENV_SDKMS_SERVER_URL).append(",");
        }
        if (apiKey == null) {
            missingEnv.append(ENV_SDKMS_API_KEY).append(",");
        }

        if (missingEnv.length() > 0) {
            LOGGER.warn(String.format("Missing Properties: %s", new String(missingEnv)));
        }
    }
}
