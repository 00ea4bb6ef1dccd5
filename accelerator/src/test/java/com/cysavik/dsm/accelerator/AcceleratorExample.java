/*
 * Runs one client session from start to finish. It stores an AES key and an RSA key in DsmStore,
 * then authenticates, prints every listed key, and looks both keys up by name. Next it round-trips
 * an AES-GCM encryption, signs and verifies a SHA-256 digest with the RSA key, and finally ends
 * the session.
 */
package com.cysavik.dsm.accelerator;

import com.cysavik.dsm.standin.DsmStore;

import java.security.MessageDigest;

/**
 * The README's example: the accelerator library against the stand-in. Two keys are first put into
 * the stand-in's store, as a DSM administrator would; the rest is what a caller of the library does.
 */
public class AcceleratorExample {

    public static void main(String[] args) throws Exception {
        // storeKey lives in DSMAcceleratorTest; a null value makes it generate the key at the
        // given size (256-bit AES, 2048-bit RSA) instead of importing bytes.
        String aesName = DSMAcceleratorTest.storeKey("AES", null, 256).name;
        String rsaName = DSMAcceleratorTest.storeKey("RSA", null, 2048).name;

        DSMAccelerator client = new DSMAccelerator();
        client.auth("example-api-key");
        for (Sobject key : client.listKeys()) {
            System.out.println("key " + key.getName() + " " + key.getObjType() + " " + key.getKid());
        }

        byte[] plain = "Hello from the accelerator".getBytes();
        Kid aes = client.lookup(aesName);
        // No IV is set for GCM, so the IV and the 128-bit tag that decrypt needs are both taken
        // from the encrypt response.
        EncryptResponse encrypted = client.encrypt(EncryptRequest.builder().setKid(aes).setPlain(plain)
                .setAlg(Algorithm.AES).setMode(CipherMode.GCM).setTagLen(128).build());
        byte[] decrypted = client.decrypt(DecryptRequest.builder().setKid(aes).setCipher(encrypted.getCipher())
                .setAlg(Algorithm.AES).setMode(CipherMode.GCM).setIv(encrypted.getIv())
                .setTag(encrypted.getTag()).build()).getPlain();
        System.out.println("decrypted: " + new String(decrypted) + " (equal to input: "
                + java.util.Arrays.equals(plain, decrypted) + ")");

        Kid rsa = client.lookup(rsaName);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(plain);
        // sign is given the SHA-256 digest, not the message, and a fresh SignatureMode with no PSS
        // set is written as the PKCS1_V15 mode.
        byte[] signature = client.sign(SignRequest.builder().setKid(rsa).setHashAlg(DigestAlgorithm.SHA256)
                .setHash(hash).setMode(new SignatureMode()).build()).getSignature();
        boolean verified = client.verify(VerifyRequest.builder().setKid(rsa).setHashAlg(DigestAlgorithm.SHA256)
                .setHash(hash).setMode(new SignatureMode()).setSignature(signature).build()).getResult();
        System.out.println("signature verified: " + verified);
        // After terminate, calls on this client fail with "Session does not exist", as
        // DSMAcceleratorTest checks.
        client.terminate();
    }
}
