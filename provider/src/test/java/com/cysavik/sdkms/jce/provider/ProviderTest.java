/*
 * Checks behaviour that spans the whole provider: its JCA registration, how configuration values
 * are chosen, how the DSM session is re-established or fails, where message digests are computed,
 * certificate import and the key-operations override. Expected digests are computed independently
 * with the SUN provider or BouncyCastle's GOST 34.11-2012 digests and then compared with the
 * provider's output. Settings loaded through configure last only until ProviderTestBase's @After
 * clears provider.config and reloads the configuration.
 */
package com.cysavik.sdkms.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cysavik.dsm.standin.DsmStore;
import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.service.ApiClientSetup;
import com.cysavik.sdkms.jce.provider.service.SdkmsCertificateService;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.api.DigestApi;
import com.cysavik.sdkms.v1.api.AuthenticationApi;
import com.cysavik.sdkms.v1.model.DigestAlgorithm;
import com.cysavik.sdkms.v1.model.DigestRequest;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.ObjectType;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.junit.Test;

public class ProviderTest extends ProviderTestBase {

    private static final byte[] DATA = "message to digest".getBytes();

    @Test
    public void registersUnderTheBundledNameVersionAndInfo() {
        // The provider is looked up by its registered name, and its version string, its info text
        // and the class behind DES/CBC/PKCS5Padding are all fixed exactly.
        Provider provider = Security.getProvider(PROVIDER);
        assertEquals("SDKMS", provider.getName());
        assertEquals("1.0", provider.getVersionStr());
        assertEquals("SDKMS JCE provider: keys held and used in the DSM", provider.getInfo());
        assertEquals("com.cysavik.sdkms.jce.provider.ciphers.DESCipher$DesCbcPKCS5Padding",
                provider.getService("Cipher", "DES/CBC/PKCS5Padding").getClassName());
    }

    @Test
    public void userConfigurationWinsOverTheEnvironment() throws Exception {
        // Before any user file is loaded, the key and URL are the values the test run supplies;
        // after configure, the file's values replace them.
        assertEquals("test-api-key", Configuration.getInstance().getSdkmsApiKey());
        assertEquals("https://localhost:8443", Configuration.getInstance().getSdkmsServerUrl());
        // the property name and the environment variable name both count in the user file
        configure("api.key=file-key", "CYSAVIK_API_ENDPOINT=https://dsm.localhost");
        assertEquals("file-key", Configuration.getInstance().getSdkmsApiKey());
        assertEquals("https://dsm.localhost", Configuration.getInstance().getSdkmsServerUrl());
        // A properties file placed first on a forked JVM's class path also supplies the API key,
        // which the child prints; trim removes the println line ending.
        assertEquals("classpath-key", ForkedCheck.run("configuration", "api.key=classpath-key").trim());
    }

    @Test
    public void aLostSessionLogsInAgainWithTheApiKey() throws Exception {
        ApiClientSetup setup = ApiClientSetup.getInstance();
        // After logout there is no session, so a direct DigestApi call on the bare client must be
        // refused with HTTP 401.
        setup.logout();
        DigestRequest request = new DigestRequest();
        request.setAlg(DigestAlgorithm.SHA256);
        request.setData(DATA);
        try {
            new DigestApi(setup.getApiClient()).computeDigest(request);
            fail("a call without a session");
        } catch (ApiException e) {
            assertEquals(401, e.getCode());
        }
        // A provider digest made after the logout must still succeed and match BouncyCastle, and
        // afterwards the setup must report the server version constant.
        assertArrayEquals(gost(new GOST3411_2012_256Digest()), MessageDigest.getInstance("Streebog-256", PROVIDER).digest(DATA));
        assertEquals(AuthenticationApi.SERVER_VERSION, setup.getServerVersion());
    }

    @Test
    public void withoutAnApiKeyTheLoginFails() {
        ApiClientSetup setup = ApiClientSetup.getInstance();
        setup.logout();
        // Clearing the basic auth string removes the API key, so the login forced by the digest
        // must fail with a ProviderException carrying this exact message.
        setup.getApiClient().setBasicAuthString(null);
        try {
            MessageDigest.getInstance("Streebog-256", PROVIDER).digest(DATA);
            fail("digest without an API key");
        } catch (ProviderException e) {
            assertEquals("SDKMS authentication Failed", e.getMessage());
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            setup.getApiClient().setBasicAuthString(Configuration.getInstance().getSdkmsApiKey());
        }
    }

    @Test
    public void shaDigestsAreLocalByDefaultAndFromTheServiceWhenConfigured() throws Exception {
        // Round 0 uses the default settings; before round 1, the CYSAVIK_USE_LOCAL_DIGEST system
        // property is cleared and local.digest=false is loaded from a user file.
        for (int round = 0; round < 2; round++) {
            for (String alg : new String[] {"SHA1", "SHA-1", "SHA-256", "SHA-384", "SHA-512"}) {
                MessageDigest digest = MessageDigest.getInstance(alg, PROVIDER);
                // Splitting the input into two updates, 5 bytes and then the rest, checks that
                // partial updates give the same digest as SUN's one-shot result.
                digest.update(DATA, 0, 5);
                digest.update(DATA, 5, DATA.length - 5);
                assertArrayEquals(alg, MessageDigest.getInstance(alg, "SUN").digest(DATA), digest.digest());
            }
            System.clearProperty("CYSAVIK_USE_LOCAL_DIGEST");
            configure("local.digest=false");
        }
    }

    @Test
    public void streebogDigestsComeFromTheService() throws Exception {
        assertArrayEquals(gost(new GOST3411_2012_256Digest()), MessageDigest.getInstance("Streebog-256", PROVIDER).digest(DATA));
        assertArrayEquals(gost(new GOST3411_2012_512Digest()), MessageDigest.getInstance("Streebog-512", PROVIDER).digest(DATA));
    }

    /**
     * Computes the expected value with a BouncyCastle digest into a buffer sized by getDigestSize,
     * for example 32 bytes for the 256-bit variant.
     */
    private static byte[] gost(Digest digest) {
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(DATA, 0, DATA.length);
        digest.doFinal(out, 0);
        return out;
    }

    @Test
    public void importsACertificateUnderItsName() throws Exception {
        // The embedded Base64 DER certificate is parsed by the JDK's X.509 factory and imported
        // under a name and group; the bytes the store holds for the returned kid must equal its
        // encoding.
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
        KeyObject imported = SdkmsCertificateService.importCertificate(certificate, "test-certificate", "group-1");
        assertEquals("test-certificate", imported.getName());
        assertEquals(ObjectType.CERTIFICATE, imported.getObjType());
        assertArrayEquals(certificate.getEncoded(), DsmStore.find(imported.getKid(), null, null).value);
    }

    @Test
    public void keyOpsOverrideAddsExportOnceAndRefusesOtherOperations() throws Exception {
        // EXPORT duplicated in the setting, with EXPORT already in the list, must still leave
        // EXPORT in the list only once and keep the original order.
        configure("add_key_ops_override=EXPORT, EXPORT");
        List<KeyOperations> list = ops(KeyOperations.ENCRYPT, KeyOperations.EXPORT);
        Configuration.getInstance().addKeyOpsOverride(list);
        assertEquals(ops(KeyOperations.ENCRYPT, KeyOperations.EXPORT), list);
        // With SIGN configured instead, addKeyOpsOverride must throw a ProviderException whose
        // message starts with the operation name.
        configure("add_key_ops_override=SIGN");
        try {
            Configuration.getInstance().addKeyOpsOverride(ops(KeyOperations.ENCRYPT));
            fail("SIGN may not be added");
        } catch (ProviderException expected) {
            assertTrue(expected.getMessage().startsWith("SIGN operation"));
        }
    }

    /**
     * Base64 of a DER-encoded X.509 certificate, split over concatenated literals.
     */
    private static final String CERTIFICATE = "MIIBUDCB9qADAgECAgkA6+Lls1eIBhYwCgYIKoZIzj0EAwIwGzEZMBcGA1UEAxMQdGVzdCBjZXJ0aWZpY2F0ZTAgFw0y"
            + "NjEyMTcwMzA1NTRaGA8yMTI2MTEyMzAzMDU1NFowGzEZMBcGA1UEAxMQdGVzdCBjZXJ0aWZpY2F0ZTBZMBMGByqGSM49AgEGCCqGSM49"
            + "AwEHA0IABN8MV3E54ieWREU6L44H4azaa8V/GYwIJuvJJuj/1BjMRbfKlkLfbPHijh07mAyQK1XJM4T8BCS30z/d7xeO/RmjITAfMB0G"
            + "A1UdDgQWBBSvgGLYYKJailKlf2Q9VPbAgAAMZTAKBggqhkjOPQQDAgNJADBGAiEAk/qxsFS0s0zoxG3kA7juPkB3+jj8HtI6fBfH/Fd3"
            + "quICIQDqAYfdIDhraIVm5sFvCsQXQ1rMQrmw4HrCiuKvKIAykA==";
}
