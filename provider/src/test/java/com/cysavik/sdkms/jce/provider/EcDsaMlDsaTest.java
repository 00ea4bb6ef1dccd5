/*
 * Exercises the provider's EC, Ed25519, DSA and ML-DSA support through the standard JCA key
 * factories, pair generators and Signature objects, and compares its keys and signatures with what
 * the JDK's own providers make or accept. Most tests start from a JDK pair made by jdkPair and
 * import it into the provider with a KeyFactory. They then sign with the provider through sign and
 * check the result with assertSignsAndVerifies, which must accept the original message and reject
 * a changed one. Verification goes through RsaTest.verify, so it also runs on the provider. The
 * ML-DSA tests instead generate pairs in the provider and check that the parameter set follows
 * from the generator or factory name, or from a NamedParameterSpec.
 */
package com.cysavik.sdkms.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cysavik.sdkms.jce.provider.keys.asym.dsa.DSAPrivateKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.dsa.DSAPublicKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.elliptic.ECPrivateKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.elliptic.ECPublicKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.elliptic.SdKmsEc;
import com.cysavik.sdkms.jce.provider.keys.asym.mldsa.MLDSAPrivateKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.mldsa.MLDSAPublicKeyImpl;
import com.cysavik.sdkms.jce.provider.service.SdkmsCommonService;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectKeySpec;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectParameterSpec;
import com.cysavik.sdkms.v1.model.EllipticCurve;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

/**
 * Inherits from ProviderTestBase the provider registration done before the tests, the PROVIDER
 * name, and the ops and keyObject helpers used below.
 */
public class EcDsaMlDsaTest extends ProviderTestBase {

    /**
     * Every signature in this class is made over these bytes; both sides of each check use this
     * same array, so the platform charset used by getBytes does not matter.
     */
    private static final byte[] MESSAGE = "signed in the DSM".getBytes();

    @Test
    public void ecKeyFactoryImportsKeysAndTranslatesJdkKeys() throws Exception {
        KeyPair jdk = jdkPair("EC");
        KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
        // Importing the JDK public key's X.509 encoding must keep its point W, and asking the
        // factory for the X509EncodedKeySpec of the result must give back the identical bytes.
        ECPublicKey pub = (ECPublicKey) factory.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        assertEquals(((ECPublicKey) jdk.getPublic()).getW(), pub.getW());
        assertArrayEquals(jdk.getPublic().getEncoded(), factory.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
        // Wrapping the PKCS#8 spec in a SecurityObjectKeySpec attaches key operations and a name,
        // and the name is read back from the DSM's key object; a plain PKCS8EncodedKeySpec import
        // of the same key must not get that name.
        ECPrivateKey priv = (ECPrivateKey) factory.generatePrivate(new SecurityObjectKeySpec(
                new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()), ops(KeyOperations.SIGN, KeyOperations.EXPORT), "ec-alias"));
        assertEquals("ec-alias", keyObject((ECPrivateKeyImpl) priv).getName());
        PrivateKey plain = factory.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        assertNotEquals("ec-alias", keyObject((ECPrivateKeyImpl) plain).getName());
        // The key imported with EXPORT among its operations reports the same private value S as
        // the JDK key.
        assertEquals(((ECPrivateKey) jdk.getPrivate()).getS(), priv.getS());
        // translateKey must turn a JDK public key into the provider's own ECPublicKeyImpl class.
        assertTrue(factory.translateKey(jdk.getPublic()) instanceof ECPublicKeyImpl);
    }

    @Test
    public void ecdsaSignaturesVerifyAndMatchTheJdk() throws Exception {
        KeyPair jdk = jdkPair("EC");
        KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
        PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        // Each SHA and Streebog variant of ECDSA must sign with the imported private key and
        // verify with the imported public key, and a changed message must fail.
        for (String alg : new String[] {"SHA1withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA",
            "Streebog256withECDSA", "Streebog512withECDSA"}) {
            assertSignsAndVerifies(alg, priv, pub);
        }
        // Cross-check with SunEC: a SHA256withECDSA signature made by the provider must verify
        // under the original JDK public key.
        Signature verifier = Signature.getInstance("SHA256withECDSA", "SunEC");
        verifier.initVerify(jdk.getPublic());
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(sign("SHA256withECDSA", priv)));
    }

    @Test
    public void p256PairGeneratedInTheDsmSignsForTheJdk() throws Exception {
        // The P-256 pair is generated in the DSM through SdKmsEc, and its public key bytes are
        // decoded as X.509 by the default JDK EC factory, so the verifying side does not use the
        // provider.
        KeyObject object = SdKmsEc.generateKeyForEcOperation(EllipticCurve.NISTP256, null, true);
        Signature verifier = Signature.getInstance("SHA256withECDSA", "SunEC");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(object.getPubKey())));
        verifier.update(MESSAGE);
        // ECPrivateKeyImpl is built directly from the returned key object, with no KeyFactory
        // step.
        assertTrue(verifier.verify(sign("SHA256withECDSA", new ECPrivateKeyImpl(object))));
    }

    @Test
    public void ed25519KeysImportedAsEcSignPlainAndPrehashed() throws Exception {
        KeyPair jdk = jdkPair("Ed25519");
        // Ed25519 keys are imported through the provider's EC key factory, not through a separate
        // Ed25519 factory.
        KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
        PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        assertSignsAndVerifies("Ed25519", priv, pub);
        // The same imported pair also has to work for the prehashed Ed25519ph variant.
        assertSignsAndVerifies("Ed25519ph", priv, pub);
        // Only the plain Ed25519 signature is checked against SunEC.
        Signature verifier = Signature.getInstance("Ed25519", "SunEC");
        verifier.initVerify(jdk.getPublic());
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(sign("Ed25519", priv)));
    }

    @Test
    public void dsaKeysHeldInTheDsmSignAndVerify() throws Exception {
        // The DSA key enters the DSM by building a DSA object request and setting its value to the
        // PKCS#8 encoding of a 2048-bit JDK DSA private key.
        SobjectRequest request = SdkmsCommonService.getSObjectRequestForAlgorithm(null, null, null, "DSA");
        request.setValue(jdkPair("DSA").getPrivate().getEncoded());
        KeyObject object = SdkmsCommonService.importKeyForAlgorithm(request, "DSA");
        // Both key classes are built from the one imported object, so they must share domain
        // parameters; Q is compared as evidence.
        DSAPrivateKeyImpl priv = new DSAPrivateKeyImpl(object);
        DSAPublicKeyImpl pub = new DSAPublicKeyImpl(object);
        assertEquals(pub.getParams().getQ(), priv.getParams().getQ());
        // Each SHA name is joined with the withDSA suffix, for example SHA256 gives SHA256withDSA.
        for (String sha : new String[] {"SHA1", "SHA256", "SHA384", "SHA512"}) {
            assertSignsAndVerifies(sha + "withDSA", priv, pub);
        }
    }

    @Test
    public void mlDsaKeyPairGeneratorsChooseTheParameterSet() throws Exception {
        // The generic ML-DSA generator takes its parameter set from a NamedParameterSpec, and both
        // halves of the pair must report it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ML-DSA", PROVIDER);
        generator.initialize(new NamedParameterSpec("ML-DSA-44"));
        KeyPair pair = generator.generateKeyPair();
        assertEquals("ML-DSA-44", ((MLDSAPublicKeyImpl) pair.getPublic()).getParams().getName());
        assertEquals("ML-DSA-44", ((MLDSAPrivateKeyImpl) pair.getPrivate()).getParams().getName());
        for (String set : new String[] {"ML-DSA-65", "ML-DSA-87"}) {
            // Generators named ML-DSA-65 and ML-DSA-87 are used with no initialize call, so the
            // set comes from the algorithm name alone.
            KeyPair byName = KeyPairGenerator.getInstance(set, PROVIDER).generateKeyPair();
            assertEquals(set, ((MLDSAPublicKeyImpl) byName.getPublic()).getParams().getName());
        }
        KeyPairGenerator mlDsa44 = KeyPairGenerator.getInstance("ML-DSA-44", PROVIDER);
        // A set-specific generator given a SecurityObjectParameterSpec with a null inner spec
        // still yields ML-DSA-44, taken from the generator's name.
        mlDsa44.initialize(new SecurityObjectParameterSpec(null, ops(KeyOperations.SIGN, KeyOperations.VERIFY), true));
        assertEquals("ML-DSA-44", ((MLDSAPublicKeyImpl) mlDsa44.generateKeyPair().getPublic()).getParams().getName());
        // An unknown set name is refused with InvalidAlgorithmParameterException, and the message,
        // which carries the bad name, is checked word for word.
        try {
            generator.initialize(new NamedParameterSpec("ML-DSA-99"));
            fail("an unknown parameter set");
        } catch (InvalidAlgorithmParameterException expected) {
            assertEquals("invalid mldsa param spec name: ML-DSA-99", expected.getMessage());
        }
        // A numeric key size is refused with InvalidParameterException and a fixed message.
        try {
            generator.initialize(2048);
            fail("a key size");
        } catch (InvalidParameterException expected) {
            assertEquals("keysize is not supported", expected.getMessage());
        }
    }

    @Test
    public void mlDsaKeyFactoriesImportKeysOfTheirParameterSet() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ML-DSA", PROVIDER);
        // The pair is made with SIGN, VERIFY and EXPORT, and the private key's getEncoded result
        // is kept as the PKCS#8 input for the re-import below.
        generator.initialize(new SecurityObjectParameterSpec(new NamedParameterSpec("ML-DSA-44"),
                ops(KeyOperations.SIGN, KeyOperations.VERIFY, KeyOperations.EXPORT), true));
        KeyPair pair = generator.generateKeyPair();
        byte[] pkcs8 = pair.getPrivate().getEncoded();
        // The private key's algorithm identifier is compared with a fixed object identifier string
        // expected for this ML-DSA-44 pair.
        assertEquals("2.16.840.1.101.3.4.3.17", ((MLDSAPrivateKeyImpl) pair.getPrivate()).getAlgorithmId().getOID().toString());

        KeyFactory factory = KeyFactory.getInstance("ML-DSA", PROVIDER);
        // Re-importing the public encoding through the generic ML-DSA factory must yield ML-DSA-44
        // and reproduce the same encoding.
        MLDSAPublicKeyImpl pub = (MLDSAPublicKeyImpl) factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        assertEquals("ML-DSA-44", pub.getParams().getName());
        assertArrayEquals(pair.getPublic().getEncoded(), pub.getEncoded());
        // Re-importing the private key with a named SecurityObjectKeySpec must give back the same
        // PKCS#8 bytes.
        MLDSAPrivateKeyImpl priv = (MLDSAPrivateKeyImpl) factory.generatePrivate(new SecurityObjectKeySpec(
                new PKCS8EncodedKeySpec(pkcs8), ops(KeyOperations.SIGN, KeyOperations.EXPORT), "mldsa-alias"));
        assertArrayEquals(pkcs8, priv.getEncoded());
        // A second public import without SecurityObjectKeySpec must not carry the alias given to
        // the private import.
        MLDSAPublicKeyImpl plain = (MLDSAPublicKeyImpl) factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        assertNotEquals("mldsa-alias", keyObject(plain).getName());
        try {
            // The ML-DSA-65 factory must refuse the ML-DSA-44 public key with
            // InvalidKeySpecException.
            KeyFactory.getInstance("ML-DSA-65", PROVIDER).generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
            fail("an ML-DSA-44 key in the ML-DSA-65 factory");
        } catch (InvalidKeySpecException expected) {
            // the parameter set is checked after the import
        }
    }

    /**
     * Generates a pair with the default JDK providers: EC on secp256r1, DSA at 2048 bits, and any
     * other name, such as Ed25519, with the generator's defaults.
     */
    private static KeyPair jdkPair(String alg) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg);
        if (alg.equals("EC")) {
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        } else if (alg.equals("DSA")) {
            generator.initialize(2048);
        }
        return generator.generateKeyPair();
    }

    /**
     * Signs MESSAGE with the provider, then requires the verifier to accept it and to reject the
     * same signature over other bytes; alg is the assertion message, so a failure names the
     * algorithm.
     */
    private static void assertSignsAndVerifies(String alg, PrivateKey priv, PublicKey pub) throws Exception {
        byte[] signature = sign(alg, priv);
        assertTrue(alg, RsaTest.verify(alg, pub, MESSAGE, signature));
        assertFalse(alg, RsaTest.verify(alg, pub, "changed".getBytes(), signature));
    }

    /**
     * Each call uses a fresh provider Signature, so no state carries over between algorithms.
     */
    private static byte[] sign(String alg, PrivateKey priv) throws Exception {
        Signature signature = Signature.getInstance(alg, PROVIDER);
        signature.initSign(priv);
        signature.update(MESSAGE);
        return signature.sign();
    }
}
