package com.cysavik.sdkms.jce.provider;

import java.security.Security;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The README's example: the provider through the JCA. It reads CYSAVIK_API_KEY and
 * CYSAVIK_API_ENDPOINT like any user of the provider.
 */
public class ProviderExample {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new SdkmsJCE());
        SecretKey key = KeyGenerator.getInstance("DES", "SDKMS").generateKey();

        String line = "A line of text for the DSM";
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", "SDKMS");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(line.getBytes());
        System.out.println("encrypted: " + Base64.getEncoder().encodeToString(encrypted));

        cipher.init(Cipher.DECRYPT_MODE, key, cipher.getParameters());
        System.out.println("decrypted: " + new String(cipher.doFinal(encrypted)));
    }
}
