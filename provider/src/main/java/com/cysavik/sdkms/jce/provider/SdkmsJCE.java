/*
 * Registers the provider's services with the JCA. Each add call maps a service type and algorithm
 * name to an implementation class under this package, and can add aliases. Name, version and info
 * are read from Configuration in the super call, before any service is added. Loops add whole
 * families at once: the OAEP transformations and the signatures for four SHA variants, and the
 * ML-DSA generators and factories for three parameter sets.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.config.Configuration;

import java.security.Provider;

/**
 * The provider: keys are held in the DSM and the work is done there. Its name, version and info
 * come from the bundled sdkms-jce-provider.properties, e.g.
 * {@code Security.addProvider(new SdkmsJCE()); Cipher.getInstance("DES/CBC/PKCS5Padding", "SDKMS")}.
 */
public final class SdkmsJCE extends Provider {

    private static final long serialVersionUID = 1L;
    /**
     * Prefix joined to every class name passed to add, so the entries below stay relative to this
     * package.
     */
    private static final String PKG = "com.cysavik.sdkms.jce.provider.";

    public SdkmsJCE() {
        // The version goes through String.valueOf because this Provider constructor takes the
        // version as a String.
        super(Configuration.getInstance().getProviderName(),
                String.valueOf(Configuration.getInstance().getProviderVersion()),
                Configuration.getInstance().getProviderInfo());

        // Nested classes are named with $, the binary-name form needed to load a class by name.
        String digest = "digests.MessageDigestImpl$";
        // SHA1 can also be requested as SHA-1, through an Alg.Alias entry that points back to
        // SHA1.
        add("MessageDigest", "SHA1", digest + "SHA1MessageDigest", "SHA-1");
        add("MessageDigest", "SHA-256", digest + "SHA256MessageDigest");
        add("MessageDigest", "SHA-384", digest + "SHA384MessageDigest");
        add("MessageDigest", "SHA-512", digest + "SHA512MessageDigest");
        add("MessageDigest", "Streebog-256", digest + "Streebog256MessageDigest");
        add("MessageDigest", "Streebog-512", digest + "Streebog512MessageDigest");

        add("KeyGenerator", "DES", "keys.sym.des.DESKeyGenerator");
        add("KeyGenerator", "DESede", "keys.sym.desede.DESedeKeyGenerator");
        add("SecretKeyFactory", "DES", "keys.sym.des.DESSecretKeyFactory");
        add("SecretKeyFactory", "DESede", "keys.sym.desede.DESedeSecretKeyFactory");

        String des = "ciphers.DESCipher$";
        // Plain "DES" is served by General, apart from the full mode/padding transformations
        // below.
        add("Cipher", "DES", des + "General");
        add("Cipher", "DES/ECB/NoPadding", des + "DesEcbNOPadding");
        add("Cipher", "DES/CBC/PKCS5Padding", des + "DesCbcPKCS5Padding");
        add("Cipher", "DES/CBC/NoPadding", des + "DesCbcNOPadding");

        String rsa = "ciphers.RSACipher$";
        add("Cipher", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding", rsa + "RSAECBSHA1OaepPadding");
        add("Cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", rsa + "RSAECBSHA256OaepPadding");
        add("Cipher", "RSA/ECB/OAEPWithSHA-384AndMGF1Padding", rsa + "RSAECBSHA384OaepPadding");
        add("Cipher", "RSA/ECB/OAEPWithSHA-512AndMGF1Padding", rsa + "RSAECBSHA512OaepPadding");
        add("Cipher", "RSA/ECB/OAEPPadding", rsa + "RSAECBOaepPadding");
        add("Cipher", "RSA/PKCS1_V15/PKCS5Padding", rsa + "RSAPKCSV15");
        // Adds four transformations; for example, SHA256 gives RSA/OAEP_MGF1_SHA256/PKCS5Padding,
        // backed by RSACipher$RSAOAEPMgf1SHA256.
        for (String sha : new String[] {"SHA1", "SHA256", "SHA384", "SHA512"}) {
            add("Cipher", "RSA/OAEP_MGF1_" + sha + "/PKCS5Padding", rsa + "RSAOAEPMgf1" + sha);
        }

        add("KeyPairGenerator", "RSA", "keys.asym.rsa.RSAKeyPairGenerator");
        add("KeyFactory", "RSA", "keys.asym.rsa.RSAKeyFactory");
        add("KeyFactory", "EC", "keys.asym.elliptic.ECKeyFactory");
        add("KeyPairGenerator", "ML-DSA", "keys.asym.mldsa.MLDSAKeyPairGenerator");
        add("KeyFactory", "ML-DSA", "keys.asym.mldsa.MLDSAKeyFactory");
        // ML-DSA-44, -65 and -87 each get a generator and a key factory, next to the plain ML-DSA
        // entries above.
        for (String set : new String[] {"44", "65", "87"}) {
            add("KeyPairGenerator", "ML-DSA-" + set, "keys.asym.mldsa.MLDSAKeyPairGenerator$MLDSA" + set);
            add("KeyFactory", "ML-DSA-" + set, "keys.asym.mldsa.MLDSAKeyFactory$MLDSA" + set);
        }

        // Four signature families for each of four hashes make 16 entries; for example,
        // SHA256withECDSA maps to ECDSASignature$SHA256withEC.
        for (String sha : new String[] {"SHA1", "SHA256", "SHA384", "SHA512"}) {
            add("Signature", sha + "withRSA", "signatures.RSASignature$" + sha + "withRSAandPKCSV15");
            add("Signature", sha + "withRSAandMGF1", "signatures.RSASignature$" + sha + "withRSAandMGF1");
            add("Signature", sha + "withECDSA", "signatures.ECDSASignature$" + sha + "withEC");
            add("Signature", sha + "withDSA", "signatures.DSASignature$" + sha + "withDSA");
        }
        add("Signature", "Streebog256withECDSA", "signatures.ECDSASignature$Streebog256withEC");
        add("Signature", "Streebog512withECDSA", "signatures.ECDSASignature$Streebog512withEC");
        add("Signature", "Ed25519", "signatures.Ed25519Signature$Ed25519");
        add("Signature", "Ed25519ph", "signatures.Ed25519Signature$Ed25519ph");
    }

    /**
     * put stores "type.name" with the full class name; each alias becomes "Alg.Alias.type.alias"
     * whose value is the canonical name, which is how the JCA resolves aliases.
     */
    private void add(String type, String name, String className, String... aliases) {
        put(type + "." + name, PKG + className);
        for (String alias : aliases) {
            put("Alg.Alias." + type + "." + alias, name);
        }
    }
}
