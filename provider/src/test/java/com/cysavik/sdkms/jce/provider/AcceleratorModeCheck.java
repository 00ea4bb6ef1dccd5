/*
 * Checks, in a forked JVM, that the SDKMS provider's DES ciphers work in accelerator mode and
 * depend on the accelerator session. It imports a fixed DES key, compares two transformations
 * against SunJCE and checks that they round-trip. It then generates a persistent key and
 * round-trips it. Finally it logs the accelerator client out and expects the next cipher call to
 * fail. The line printed at the end is what AcceleratorModeTest looks for.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectParameterSpec;
import com.cysavik.sdkms.jce.provider.valentino.DSMAcceleratorClientSetup;

import java.security.ProviderException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Run by ForkedCheck in a JVM whose sdkms-jce-provider.properties says dsm.accelerator=true: DES
 * through the JCA goes to the accelerator library. Exits non-zero (AssertionError) on a failure.
 */
public class AcceleratorModeCheck {

    private static final String PROVIDER = "SDKMS";
    /**
     * Any eight bytes would work, because the same value is imported into the provider and used as
     * SunJCE's reference key.
     */
    private static final byte[] KEY = {102, 32, 17, 107, -84, -122, -96, -68};
    /**
     * A fixed IV makes the CBC outputs of both providers comparable byte for byte.
     */
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});

    public static void main(String[] args) throws Exception {
        // Fails before any crypto runs if the properties did not turn the mode on.
        check(Configuration.getInstance().isDSMAccelerator(), "accelerator mode is on");
        Security.addProvider(new SdkmsJCE());
        SecretKey imported = SecretKeyFactory.getInstance("DES", PROVIDER).generateSecret(new DESKeySpec(KEY));
        // Sixteen ASCII bytes make two DES blocks, so the NoPadding transformation accepts them.
        byte[] plain = "sixteen bytes!!!".getBytes();
        for (String transformation : new String[] {"DES/CBC/PKCS5Padding", "DES/ECB/NoPadding"}) {
            byte[] encrypted = crypt(transformation, Cipher.ENCRYPT_MODE, imported, plain, PROVIDER);
            check(Arrays.equals(crypt(transformation, Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"), plain, "SunJCE"),
                    encrypted), transformation + " equals the JDK's");
            check(Arrays.equals(plain, crypt(transformation, Cipher.DECRYPT_MODE, imported, encrypted, PROVIDER)),
                    transformation + " decrypts to the input");
        }
        KeyGenerator generator = KeyGenerator.getInstance("DES", PROVIDER);
        // False asks for a persistent key, and the null parameter spec and key operations leave
        // the defaults.
        generator.init(new SecurityObjectParameterSpec(null, null, false));
        SecretKey generated = generator.generateKey();
        byte[] encrypted = crypt("DES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, generated, plain, PROVIDER);
        check(Arrays.equals(plain, crypt("DES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, generated, encrypted, PROVIDER)),
                "a generated persistent key round-trips");

        // After logout, the imported key's cipher must throw a ProviderException. If it succeeds,
        // the AssertionError below is thrown.
        DSMAcceleratorClientSetup.getInstance().logout();
        try {
            crypt("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, imported, plain, PROVIDER);
            throw new AssertionError("the cipher did not go through the accelerator session");
        } catch (ProviderException expected) {
            System.out.println("accelerator mode checked");
        }
    }

    private static byte[] crypt(String transformation, int mode, SecretKey key, byte[] input, String provider)
            throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, provider);
        if (transformation.contains("CBC")) {
            cipher.init(mode, key, IV);
        } else {
            cipher.init(mode, key);
        }
        return cipher.doFinal(input);
    }

    private static void check(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError("failed: " + what);
        }
    }
}
