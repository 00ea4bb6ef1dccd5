/*
 * Tests the provider's RSA key pair generator, key factory, ciphers and signatures, and
 * cross-checks results with SunRsaSign and SunJCE where that is possible. One 2048-bit pair,
 * generated in the DSM before any test runs, is shared by the cipher, wrap and signature tests
 * through the static field pair and the private sign helper. The package-visible verify method is
 * also called by EcDsaMlDsaTest, so it has to stay static and backed by the provider.
 */
package com.cysavik.sdkms.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cysavik.sdkms.jce.provider.keys.asym.rsa.RSAPrivateKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.rsa.RSAPublicKeyImpl;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectKeySpec;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectParameterSpec;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class RsaTest extends ProviderTestBase {

    /**
     * Set once by generatePair before the tests in this class run, and only read after that.
     */
    private static KeyPair pair;

    @BeforeClass
    public static void generatePair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        generator.initialize(2048);
        pair = generator.generateKeyPair();
    }

    @Test
    public void keyPairGeneratorMakesOnePairInTheDsm() throws Exception {
        // With no initialize call the generator must still give 2048-bit keys, and both halves
        // must carry the same transient key value in their descriptors.
        KeyPair byDefault = KeyPairGenerator.getInstance("RSA", PROVIDER).generateKeyPair();
        RSAPublicKeyImpl pub = (RSAPublicKeyImpl) byDefault.getPublic();
        RSAPrivateKeyImpl priv = (RSAPrivateKeyImpl) byDefault.getPrivate();
        assertEquals(Integer.valueOf(2048), pub.getKeySize());
        assertEquals(pub.getKeyDescriptor().getTransientKey(), priv.getKeyDescriptor().getTransientKey());
        // The DSM's X.509 public key bytes are decoded by the default JDK factory, so the modulus
        // and exponent are checked without the provider's own parsing.
        RSAPublicKey dsmKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(keyObject(pub).getPubKey()));
        assertEquals(dsmKey.getModulus(), pub.getModulus());
        assertEquals(dsmKey.getPublicExponent(), pub.getPublicExponent());
        assertEquals(dsmKey.getModulus(), priv.getModulus());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        // With a SecurityObjectParameterSpec, the resulting object must have a kid, the requested
        // 2048-bit size and exactly the requested SIGN and VERIFY operations.
        generator.initialize(new SecurityObjectParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4),
                ops(KeyOperations.SIGN, KeyOperations.VERIFY), false));
        KeyPair persistent = generator.generateKeyPair();
        KeyObject object = keyObject((RSAPublicKeyImpl) persistent.getPublic());
        assertNotNull(object.getKid());
        assertEquals(Integer.valueOf(2048), object.getKeySize());
        assertEquals(ops(KeyOperations.SIGN, KeyOperations.VERIFY), object.getKeyOps());
        // Sizes 1023 and 16385 must be refused at initialize with a ProviderException that names
        // the size.
        for (int size : new int[] {1023, 16385}) {
            try {
                generator.initialize(size);
                fail("RSA key size " + size);
            } catch (ProviderException expected) {
                assertEquals("Invalid key size: " + size, expected.getMessage());
            }
        }
    }

    @Test
    public void keyFactoryImportsPublicAndPrivateKeys() throws Exception {
        KeyPair jdk = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey jdkPublic = (RSAPublicKey) jdk.getPublic();
        KeyFactory factory = KeyFactory.getInstance("RSA", PROVIDER);
        // The key imported from X.509 bytes and the key built from modulus and exponent must both
        // carry the JDK modulus.
        RSAPublicKey fromX509 = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded()));
        RSAPublicKey fromParts = (RSAPublicKey) factory.generatePublic(
                new RSAPublicKeySpec(jdkPublic.getModulus(), jdkPublic.getPublicExponent()));
        assertEquals(jdkPublic.getModulus(), fromX509.getModulus());
        assertEquals(jdkPublic.getModulus(), fromParts.getModulus());
        // getKeySpec must reproduce the JDK encoding, and translateKey must turn a JDK key into
        // the provider's RSAPublicKeyImpl.
        assertArrayEquals(jdkPublic.getEncoded(), factory.getKeySpec(fromX509, X509EncodedKeySpec.class).getEncoded());
        assertTrue(factory.translateKey(jdkPublic) instanceof RSAPublicKeyImpl);

        RSAPrivateCrtKey jdkPrivate = (RSAPrivateCrtKey) jdk.getPrivate();
        // Imported with EXPORT and a name, the private key must carry the name in the DSM and
        // expose every CRT component equal to the JDK key's.
        RSAPrivateCrtKey exportable = (RSAPrivateCrtKey) factory.generatePrivate(new SecurityObjectKeySpec(
                new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()), ops(KeyOperations.SIGN, KeyOperations.EXPORT), "rsa-alias"));
        assertEquals("rsa-alias", keyObject((RSAPrivateKeyImpl) exportable).getName());
        assertEquals(jdkPrivate.getPrivateExponent(), exportable.getPrivateExponent());
        assertEquals(jdkPrivate.getPrimeP(), exportable.getPrimeP());
        assertEquals(jdkPrivate.getPrimeQ(), exportable.getPrimeQ());
        assertEquals(jdkPrivate.getPrimeExponentP(), exportable.getPrimeExponentP());
        assertEquals(jdkPrivate.getPrimeExponentQ(), exportable.getPrimeExponentQ());
        assertEquals(jdkPrivate.getCrtCoefficient(), exportable.getCrtCoefficient());

        KeyFactory plainFactory = KeyFactory.getInstance("RSA", PROVIDER);
        // A plain PKCS8 import without SecurityObjectKeySpec still exposes the modulus but returns
        // null for the private exponent.
        RSAPrivateCrtKey hidden = (RSAPrivateCrtKey) plainFactory.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));
        assertEquals(jdkPrivate.getModulus(), hidden.getModulus());
        assertNull(hidden.getPrivateExponent());
    }

    @Test
    public void rsaCiphersDecryptWhatTheyEncrypt() throws Exception {
        // Covers the JDK-style OAEP names, the generic OAEPPadding, and the mode-style names for
        // PKCS#1 v1.5 and each OAEP digest.
        String[] names = {"RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding",
            "RSA/ECB/OAEPWithSHA-384AndMGF1Padding", "RSA/ECB/OAEPWithSHA-512AndMGF1Padding", "RSA/ECB/OAEPPadding",
            "RSA/PKCS1_V15/PKCS5Padding", "RSA/OAEP_MGF1_SHA1/PKCS5Padding", "RSA/OAEP_MGF1_SHA256/PKCS5Padding",
            "RSA/OAEP_MGF1_SHA384/PKCS5Padding", "RSA/OAEP_MGF1_SHA512/PKCS5Padding"};
        byte[] plain = "RSA secret".getBytes();
        for (String name : names) {
            Cipher cipher = Cipher.getInstance(name, PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
            // For the 2048-bit shared key, the block size and the output size are both 2048 / 8 =
            // 256 bytes, whatever the input length.
            assertEquals(256, cipher.getBlockSize());
            assertEquals(256, cipher.getOutputSize(plain.length));
            byte[] encrypted = cipher.doFinal(plain);
            // The same Cipher is re-initialised for decryption with the private key and must
            // return the original plaintext.
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            assertArrayEquals(name, plain, cipher.doFinal(encrypted));
        }
    }

    @Test
    public void oaepParameterSpecChoosesTheDigest() throws Exception {
        KeyPair jdk = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // SHA-256 is used for both OAEP and MGF1 with the default label; ciphertext from a
        // provider-imported public key must decrypt under SunJCE with the same spec.
        OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA", PROVIDER)
                .generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded())), spec);
        byte[] encrypted = cipher.doFinal("RSA secret".getBytes());
        Cipher jdkCipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
        jdkCipher.init(Cipher.DECRYPT_MODE, jdk.getPrivate(), spec);
        assertArrayEquals("RSA secret".getBytes(), jdkCipher.doFinal(encrypted));
        try {
            // An MGF1 digest that differs from the OAEP digest must be refused at init with
            // InvalidAlgorithmParameterException.
            cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic(),
                    new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
            fail("an MGF1 digest other than the OAEP digest");
        } catch (InvalidAlgorithmParameterException expected) {
            // the service's OAEP modes use one digest for both
        }
    }

    @Test
    public void rsaCipherWrapsAndUnwrapsADesKey() throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", PROVIDER);
        cipher.init(Cipher.WRAP_MODE, pair.getPublic());
        // The DES key from DesTest.importDes has ENCRYPT and EXPORT; once unwrapped as a DES
        // secret key, it must encrypt a block exactly as SunJCE does with the raw DES_KEY.
        byte[] wrapped = cipher.wrap(DesTest.importDes(KeyOperations.ENCRYPT, KeyOperations.EXPORT));
        cipher.init(Cipher.UNWRAP_MODE, pair.getPrivate());
        SecretKey unwrapped = (SecretKey) cipher.unwrap(wrapped, "DES", Cipher.SECRET_KEY);
        assertArrayEquals(DesTest.encryptBlock(new SecretKeySpec(DesTest.DES_KEY, "DES"), "SunJCE"),
                DesTest.encryptBlock(unwrapped, PROVIDER));
    }

    @Test
    public void signaturesVerifyAndChangedMessagesDoNot() throws Exception {
        byte[] message = "signed in the DSM".getBytes();
        // Each of the four SHA sizes is paired with PKCS#1 (withRSA) and with PSS
        // (withRSAandMGF1), eight algorithms in all.
        for (String sha : new String[] {"SHA1", "SHA256", "SHA384", "SHA512"}) {
            for (String alg : new String[] {sha + "withRSA", sha + "withRSAandMGF1"}) {
                byte[] signature = sign(alg, message);
                assertTrue(alg, verify(alg, pair.getPublic(), message, signature));
                assertFalse(alg, verify(alg, pair.getPublic(), "changed".getBytes(), signature));
            }
        }
        // Cross-check with SunRsaSign: the provider's SHA256withRSA signature must verify under
        // the public key rebuilt by the default JDK factory.
        PublicKey jdkPublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        jdk.initVerify(jdkPublic);
        jdk.update(message);
        assertTrue(jdk.verify(sign("SHA256withRSA", message)));
    }

    @Test
    public void pssParametersChangeTheDigestAndTheMgf1Hash() throws Exception {
        byte[] message = "PSS with SHA-512".getBytes();
        // SHA-512 with MGF1-SHA-512, a 64-byte salt and trailer field 1; set on a
        // SHA256withRSAandMGF1 instance, the signature must still verify under SunRsaSign's
        // RSASSA-PSS with this same spec.
        PSSParameterSpec spec = new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1);
        Signature signature = Signature.getInstance("SHA256withRSAandMGF1", PROVIDER);
        signature.setParameter(spec);
        signature.initSign(pair.getPrivate());
        signature.update(message);
        byte[] signed = signature.sign();
        Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
        jdk.setParameter(spec);
        jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded())));
        jdk.update(message);
        assertTrue(jdk.verify(signed));
    }

    @Test(expected = InvalidKeyException.class)
    public void keysOfAnotherProviderAreRefused() throws Exception {
        // The private key comes from the default JDK generator, not from the provider, so initSign
        // must throw InvalidKeyException.
        Signature.getInstance("SHA256withRSA", PROVIDER).initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
    }

    /**
     * Signs with the shared DSM private key through a new provider Signature.
     */
    private static byte[] sign(String alg, byte[] message) throws Exception {
        Signature signature = Signature.getInstance(alg, PROVIDER);
        signature.initSign(pair.getPrivate());
        signature.update(message);
        return signature.sign();
    }

    /**
     * Returns the verify result instead of asserting, so callers can require either acceptance or
     * rejection.
     */
    static boolean verify(String alg, PublicKey key, byte[] message, byte[] signed) throws Exception {
        Signature signature = Signature.getInstance(alg, PROVIDER);
        signature.initVerify(key);
        signature.update(message);
        return signature.verify(signed);
    }
}
