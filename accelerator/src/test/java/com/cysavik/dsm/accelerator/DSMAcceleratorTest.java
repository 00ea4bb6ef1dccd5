/*
 * Tests DSMAccelerator against keys written directly into DsmStore. The cases cover the session
 * lifecycle and listing and name lookup. DES-CBC output is checked byte for byte against the JDK's
 * own cipher. RSA signatures in PKCS#1 v1.5 and PSS modes must verify, and must fail once one bit
 * changes. Encryption must still work after clearCache. Each test stores its own key under a
 * random name, so no test relies on another's keys.
 */
package com.cysavik.dsm.accelerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cysavik.dsm.standin.DsmStore;

import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;

public class DSMAcceleratorTest {

    /**
     * A fixed 8-byte DES key, imported into the store and also handed to the JDK cipher so both
     * sides encrypt with the same key.
     */
    private static final byte[] DES_KEY = {1, 35, 69, 103, -119, -85, -51, -17};

    private DSMAccelerator client;

    /**
     * Runs before every test, so each test starts with its own client that has already called
     * auth.
     */
    @Before
    public void login() throws Exception {
        client = new DSMAccelerator("http://localhost:8443", null, "60");
        client.auth("test-api-key");
    }

    /** A persistent key made in the stand-in's store, as a DSM administrator would. */
    static DsmStore.Sobject storeKey(String objType, byte[] value, Integer keySize) throws Exception {
        DsmStore.Request request = new DsmStore.Request();
        request.objType = objType;
        // The random UUID suffix keeps names unique across tests and runs, so filtering or looking
        // up by name finds this key and not one stored earlier.
        request.name = objType + "-" + UUID.randomUUID();
        request.keySize = keySize;
        request.value = value;
        // A null value generates a key of keySize bits; any given bytes are imported as the key
        // value instead.
        return value == null ? DsmStore.generate(request) : DsmStore.importObject(request);
    }

    @Test
    public void callsBeforeAuthAndAfterTerminateFailWithTheServersMessage() throws Exception {
        // A separate client is built here because the shared one already holds a session.
        DSMAccelerator fresh = new DSMAccelerator();
        try {
            fresh.listKeys();
            fail("listKeys before auth");
        } catch (DSMAcceleratorException e) {
            // The same message is expected both before auth and after terminate.
            assertEquals("Session does not exist", e.getMessage());
        }
        fresh.auth("test-api-key");
        fresh.listKeys();
        fresh.terminate();
        try {
            fresh.listKeys();
            fail("listKeys after terminate");
        } catch (DSMAcceleratorException e) {
            assertEquals("Session does not exist", e.getMessage());
        }
    }

    @Test
    public void listKeysAndLookupFindAKeyByName() throws Exception {
        DsmStore.Sobject key = storeKey("DES", DES_KEY, 56);
        List<Sobject> keys = client.listKeys();
        // get() throws NoSuchElementException if the stored key is missing from the listing, which
        // fails the test.
        Sobject listed = keys.stream().filter(s -> s.getName().equals(key.name)).findFirst().get();
        assertEquals(key.kid, listed.getKid().toString());
        assertEquals(ObjectType.DES, listed.getObjType());
        // lookup by name must give the same kid that listKeys reports for that name.
        assertEquals(key.kid, client.lookup(key.name).toString());
        try {
            client.lookup("no-such-key-" + UUID.randomUUID());
            fail("lookup of an unknown name");
        } catch (IndexOutOfBoundsException expected) {
            // no match: get(0) of an empty list, as DSMAccelerator.lookup documents
        }
    }

    @Test
    public void encryptDecryptRoundTripMatchesTheJdk() throws Exception {
        Kid kid = new Kid(storeKey("DES", DES_KEY, 56).kid);
        // The IV is fixed so the JDK cipher can use the same one; with PKCS5 padding the 26-byte
        // message becomes 32 bytes, and the client must return exactly those bytes.
        byte[] iv = {8, 7, 6, 5, 4, 3, 2, 1};
        byte[] plain = "accelerated DES round trip".getBytes();
        EncryptResponse encrypted = client.encrypt(EncryptRequest.builder().setKid(kid).setPlain(plain)
                .setAlg(Algorithm.DES).setMode(CipherMode.CBC).setIv(iv).build());
        Cipher jdk = Cipher.getInstance("DES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"), new IvParameterSpec(iv));
        assertArrayEquals(jdk.doFinal(plain), encrypted.getCipher());
        DecryptResponse decrypted = client.decrypt(DecryptRequest.builder().setKid(kid)
                .setCipher(encrypted.getCipher()).setAlg(Algorithm.DES).setMode(CipherMode.CBC).setIv(iv).build());
        assertArrayEquals(plain, decrypted.getPlain());
    }

    @Test
    public void signaturesVerifyAndChangedOnesDoNot() throws Exception {
        DsmStore.Sobject rsa = storeKey("RSA", null, 2048);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("signed by the accelerator".getBytes());
        SignatureMode pss = new SignatureMode();
        // MGF1 with SHA-256 is nested in the mode, which SignatureMode.toDataItem writes as
        // PSS.mgf.mgf1.hash.
        pss.setPSS(new RsaSignaturePaddingPSS().setMgf(new Mgf().setMgf1(new MgfMgf1().setHash(DigestAlgorithm.SHA256))));
        // The same checks run for the default mode (no PSS set, written as PKCS1_V15) and then for
        // PSS.
        for (SignatureMode mode : new SignatureMode[] {new SignatureMode(), pss}) {
            SignResponse signed = client.sign(SignRequest.builder().setKid(new Kid(rsa.kid))
                    .setHashAlg(DigestAlgorithm.SHA256).setHash(hash).setMode(mode).build());
            // The kid in the response must be the kid the request named.
            assertEquals(rsa.kid, signed.getKid());
            assertTrue(verify(rsa.kid, hash, mode, signed.getSignature()));
            byte[] changed = signed.getSignature().clone();
            // Flips the low bit of the middle byte; a 2048-bit RSA signature is 256 bytes, so
            // index 128 changes.
            changed[changed.length / 2] ^= 1;
            assertFalse(verify(rsa.kid, hash, mode, changed));
        }
    }

    /**
     * Verifies with SHA-256 to match the digest made in the test; mode must be the one the
     * signature was made with.
     */
    private boolean verify(String kid, byte[] hash, SignatureMode mode, byte[] signature) throws Exception {
        return client.verify(VerifyRequest.builder().setKid(new Kid(kid)).setHashAlg(DigestAlgorithm.SHA256)
                .setHash(hash).setMode(mode).setSignature(signature).build()).getResult();
    }

    @Test
    public void clearCacheKeepsTheClientWorking() throws Exception {
        Kid kid = new Kid(storeKey("DES", DES_KEY, 56).kid);
        // ECB takes no IV and gives the same output for the same input, so both encryptions must
        // match; new byte[8] is exactly one DES block.
        EncryptRequest request = EncryptRequest.builder().setKid(kid).setPlain(new byte[8])
                .setAlg(Algorithm.DES).setMode(CipherMode.ECB).build();
        byte[] first = client.encrypt(request).getCipher();
        // Clearing the cache must keep the session and the key usable: the second encrypt goes
        // through the same client.
        client.clearCache();
        assertArrayEquals(first, client.encrypt(request).getCipher());
    }
}
