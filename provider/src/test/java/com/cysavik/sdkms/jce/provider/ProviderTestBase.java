/*
 * Base for the provider tests: registers the provider once per JVM and lets a test load a
 * temporary user properties file, which is reset after each test. It also offers helpers that look
 * up a key's DSM object and build operation lists.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.keys.SdkmsKey;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;

/** Adds the provider to the JCA, as its users do; surefire sets CYSAVIK_API_KEY and CYSAVIK_API_ENDPOINT. */
public abstract class ProviderTestBase {

    protected static final String PROVIDER = "SDKMS";

    @BeforeClass
    public static void addProvider() {
        // The null check keeps a later test class from adding the same provider a second time.
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new SdkmsJCE());
        }
    }

    /** Loads a user configuration file through -Dprovider.config. */
    protected static void configure(String... lines) throws IOException {
        // The temporary file is removed when the JVM exits; initialize(false) rereads the
        // configuration with the file in place.
        File file = File.createTempFile("provider", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        System.setProperty("provider.config", file.getPath());
        Configuration.initialize(false);
    }

    @After
    public void restoreConfiguration() {
        // Only tests that called configure trigger a reload, which brings back the default
        // configuration for the next test.
        if (System.getProperty("provider.config") != null) {
            System.clearProperty("provider.config");
            Configuration.initialize(false);
        }
    }

    /** The DSM's description of the key's security object. */
    protected static KeyObject keyObject(SdkmsKey key) {
        return SdkmsKeyService.getKeyObject(key.getKeyDescriptor());
    }

    protected static List<KeyOperations> ops(KeyOperations... ops) {
        // Returns a modifiable ArrayList rather than the fixed-size view that Arrays.asList gives.
        return new ArrayList<>(Arrays.asList(ops));
    }
}
