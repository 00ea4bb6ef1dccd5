/*
 * Tests the provider's DES and DESede key generators, secret key factories and DES ciphers against
 * the service. Known keys are imported with importDes, so SunJCE can serve as the reference for
 * ciphertexts. PROVIDER, ops, keyObject and configure come from ProviderTestBase. The tests cover
 * transient versus persistent generation, the EXPORT override, key size checks, import and export
 * of values, padding, CBC IV handling and wrapping.
 */
package com.cysavik.sdkms.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cysavik.sdkms.jce.provider.keys.SdkmsSecretKey;
import com.cysavik.sdkms.jce.provider.keys.sym.des.SdkmsDESKey;
import com.cysavik.sdkms.jce.provider.keys.sym.desede.SdkmsDESedeKey;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectKeySpec;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectParameterSpec;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DesTest extends ProviderTestBase {

    static final byte[] DES_KEY = {1, 35, 69, 103, -119, -85, -51, -17};
    /**
     * 24 ASCII bytes, the length a DESedeKeySpec needs.
     */
    private static final byte[] DES3_KEY = "0123456789abcdefABCDEFGH".getBytes();
    /**
     * Fixed, so the CBC outputs of the provider and of SunJCE can be compared.
     */
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[] {9, 8, 7, 6, 5, 4, 3, 2});

    /** A DES key imported through the provider's factory, so its value is known. */
    static SecretKey importDes(KeyOperations... ops) throws Exception {
        // The key gets only the operations passed in. Callers that need its value add EXPORT, as
        // the wrap test does.
        return SecretKeyFactory.getInstance("DES", PROVIDER)
                .generateSecret(new SecurityObjectKeySpec(new DESKeySpec(DES_KEY), ops(ops), null));
    }

    @Test
    public void keyGeneratorsMakeTransientKeysUnlessTheSpecSaysOtherwise() throws Exception {
        // With no init, the generator makes a key with a transient key but no kid, 56 bits and no
        // value, since EXPORT is not among its operations.
        SecretKey des = KeyGenerator.getInstance("DES", PROVIDER).generateKey();
        assertNotNull(((SdkmsDESKey) des).getKeyDescriptor().getTransientKey());
        assertNull(((SdkmsDESKey) des).getKeyDescriptor().getKid());
        assertEquals(Integer.valueOf(56), ((SdkmsDESKey) des).getKeySize());
        assertNull("not exportable", des.getEncoded());

        KeyGenerator desede = KeyGenerator.getInstance("DESede", PROVIDER);
        // The size stays 168 after the later spec init. False asks for a persistent key, which
        // gets a kid and exactly the operations given.
        desede.init(168);
        desede.init(new SecurityObjectParameterSpec(null, ops(KeyOperations.ENCRYPT, KeyOperations.DECRYPT), false));
        SdkmsDESedeKey key = (SdkmsDESedeKey) desede.generateKey();
        assertNotNull(key.getKeyDescriptor().getKid());
        assertEquals(Integer.valueOf(168), key.getKeySize());
        assertEquals(ops(KeyOperations.ENCRYPT, KeyOperations.DECRYPT), keyObject(key).getKeyOps());
    }

    @Test
    public void exportIsAddedThroughTheKeyOpsOverride() throws Exception {
        // With EXPORT added by the override, keys whose operations list only ENCRYPT still return
        // their value: 8 bytes for DES and 24 for DESede.
        configure("add_key_ops_override=EXPORT");
        for (String alg : new String[] {"DES", "DESede"}) {
            KeyGenerator generator = KeyGenerator.getInstance(alg, PROVIDER);
            generator.init(new SecurityObjectParameterSpec(null, ops(KeyOperations.ENCRYPT), true));
            byte[] value = generator.generateKey().getEncoded();
            assertEquals(alg.equals("DES") ? 8 : 24, value.length);
        }
    }

    @Test
    public void wrongKeySizesAreRefused() throws Exception {
        // The two generators refuse a wrong size with different exception types: DES with
        // ProviderException and DESede with InvalidParameterException.
        try {
            KeyGenerator.getInstance("DES", PROVIDER).init(64);
            fail("DES with 64 bits");
        } catch (ProviderException expected) {
            assertEquals("Wrong key size: must be equal to 56", expected.getMessage());
        }
        try {
            KeyGenerator.getInstance("DESede", PROVIDER).init(112);
            fail("DESede with 112 bits");
        } catch (InvalidParameterException expected) {
            assertEquals("Wrong key size: must be equal to 168", expected.getMessage());
        }
    }

    @Test
    public void secretKeyFactoriesImportAndGiveTheValueBack() throws Exception {
        SecretKeyFactory des = SecretKeyFactory.getInstance("DES", PROVIDER);
        // The alias becomes the object's name, and because EXPORT is allowed, getKeySpec hands the
        // imported bytes back unchanged.
        SecretKey aliased = des.generateSecret(new SecurityObjectKeySpec(new DESKeySpec(DES_KEY),
                ops(KeyOperations.ENCRYPT, KeyOperations.EXPORT), "des-alias"));
        assertEquals("des-alias", keyObject((SdkmsSecretKey) aliased).getName());
        assertArrayEquals(DES_KEY, ((DESKeySpec) des.getKeySpec(aliased, DESKeySpec.class)).getKey());
        // A plain SecretKeySpec is imported as well, and translating a key the provider already
        // made gives an equal key.
        SecretKey plain = des.generateSecret(new SecretKeySpec(DES_KEY, "DES"));
        assertTrue(plain instanceof SdkmsDESKey);
        assertTrue(des.translateKey(new SecretKeySpec(DES_KEY, "DES")) instanceof SdkmsDESKey);
        assertEquals(plain, des.translateKey(plain));

        SecretKeyFactory desede = SecretKeyFactory.getInstance("DESede", PROVIDER);
        SecretKey key = desede.generateSecret(new SecurityObjectKeySpec(new DESedeKeySpec(DES3_KEY),
                ops(KeyOperations.ENCRYPT, KeyOperations.EXPORT), null));
        assertArrayEquals(DES3_KEY, ((DESedeKeySpec) desede.getKeySpec(key, DESedeKeySpec.class)).getKey());
        assertTrue(desede.translateKey(new SecretKeySpec(DES3_KEY, "DESede")) instanceof SdkmsDESedeKey);
        try {
            // An X.509 spec carries no DESede material, so the import fails with the message
            // checked below.
            desede.generateSecret(new X509EncodedKeySpec(DES3_KEY));
            fail("a spec with no DESede material");
        } catch (InvalidKeySpecException expected) {
            assertEquals("Key material not found. Cannot import DES3 key.", expected.getMessage());
        }
    }

    @Test
    public void desCiphersRoundTripAndMatchTheJdk() throws Exception {
        SecretKey key = importDes();
        SecretKeySpec jdkKey = new SecretKeySpec(DES_KEY, "DES");
        // Each pair maps a provider transformation to its SunJCE reference; bare DES must match
        // ECB with PKCS5Padding.
        String[][] transformations = {{"DES", "DES/ECB/PKCS5Padding"}, {"DES/ECB/NoPadding", "DES/ECB/NoPadding"},
            {"DES/CBC/PKCS5Padding", "DES/CBC/PKCS5Padding"}, {"DES/CBC/NoPadding", "DES/CBC/NoPadding"}};
        for (String[] t : transformations) {
            // Lengths 5 and 21 are skipped for NoPadding because they are not whole blocks, while
            // 0 is kept. The 33-byte sentence is cut to each length, so 21 bytes with padding give
            // 24 bytes of ciphertext.
            for (int length : new int[] {0, 5, 8, 21, 32}) {
                if (t[0].endsWith("NoPadding") && length % 8 != 0) {
                    continue;
                }
                byte[] plain = Arrays.copyOf("The quick brown fox jumps over it".getBytes(), length);
                Cipher cipher = Cipher.getInstance(t[0], PROVIDER);
                Cipher jdk = Cipher.getInstance(t[1], "SunJCE");
                if (t[0].contains("CBC")) {
                    cipher.init(Cipher.ENCRYPT_MODE, key, IV);
                    jdk.init(Cipher.ENCRYPT_MODE, jdkKey, IV);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    jdk.init(Cipher.ENCRYPT_MODE, jdkKey);
                }
                byte[] encrypted = cipher.doFinal(plain);
                assertArrayEquals(t[0] + " " + length, jdk.doFinal(plain), encrypted);
                // Reusing the cipher's own parameters carries the CBC IV into decryption.
                cipher.init(Cipher.DECRYPT_MODE, key, cipher.getParameters());
                assertArrayEquals(t[0] + " " + length, plain, cipher.doFinal(encrypted));
            }
        }
    }

    @Test
    public void cbcWithoutAnIvKeepsTheServicesIvAndTakesInputInParts() throws Exception {
        SecretKey key = importDes();
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", PROVIDER);
        // No IV is given, so none is known until data is encrypted and getIV is null here.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        assertNull(cipher.getIV());
        byte[] plain = "several parts of input".getBytes();
        // 22 bytes padded up to the next whole block give 24.
        assertEquals(24, cipher.getOutputSize(plain.length));
        // The input goes in as parts of 3, 10 and then the last 9 bytes.
        cipher.update(plain, 0, 3);
        cipher.update(plain, 3, 10);
        byte[] encrypted = cipher.doFinal(plain, 13, plain.length - 13);
        // Afterwards the IV used is reported, and SunJCE decrypting with it below shows it is the
        // one the ciphertext was made with.
        byte[] iv = cipher.getIV();
        assertEquals(8, iv.length);
        AlgorithmParameters params = cipher.getParameters();
        assertArrayEquals(iv, params.getParameterSpec(IvParameterSpec.class).getIV());

        Cipher jdk = Cipher.getInstance("DES/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"), params);
        assertArrayEquals(plain, jdk.doFinal(encrypted));
        cipher.init(Cipher.DECRYPT_MODE, key, params);
        // Decryption is split too: one block first, then the remaining two.
        cipher.update(encrypted, 0, 8);
        assertArrayEquals(plain, cipher.doFinal(encrypted, 8, encrypted.length - 8));
    }

    @Test
    public void noPaddingRefusesPartialBlocks() throws Exception {
        for (String transformation : new String[] {"DES/ECB/NoPadding", "DES/CBC/NoPadding"}) {
            Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
            // ECB gets null parameters and CBC gets the fixed IV.
            cipher.init(Cipher.ENCRYPT_MODE, importDes(), transformation.contains("CBC") ? IV : null);
            try {
                cipher.doFinal(new byte[5]);
                fail(transformation + " with 5 bytes");
            } catch (IllegalBlockSizeException expected) {
                // the service's ECB and CBCNOPAD take whole blocks
            }
        }
    }

    @Test
    public void wrapsAnExportableKeyAndUnwrapsAUsableOne() throws Exception {
        // The wrapping key is a default transient key, while the wrapped key is imported with
        // EXPORT.
        SecretKey kek = KeyGenerator.getInstance("DES", PROVIDER).generateKey();
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding", PROVIDER);
        cipher.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = cipher.wrap(importDes(KeyOperations.ENCRYPT, KeyOperations.EXPORT));
        cipher.init(Cipher.UNWRAP_MODE, kek);
        SecretKey unwrapped = (SecretKey) cipher.unwrap(wrapped, "DES", Cipher.SECRET_KEY);
        assertTrue(unwrapped instanceof SdkmsDESKey);
        // The unwrapped key is compared by what it encrypts, not by its value, against SunJCE
        // using the original bytes.
        assertArrayEquals(encryptBlock(new SecretKeySpec(DES_KEY, "DES"), "SunJCE"), encryptBlock(unwrapped, PROVIDER));
    }

    static byte[] encryptBlock(SecretKey key, String provider) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Eight ASCII bytes, exactly one block, as NoPadding requires.
        return cipher.doFinal("one blk!".getBytes());
    }
}
