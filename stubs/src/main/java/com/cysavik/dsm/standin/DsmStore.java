/*
 * Stand-in for the DSM server (see README): one in-memory store of security objects per JVM,
 * served to the REST face (com.cysavik.sdkms.v1) and to the accelerator face (AcceleratorHost).
 * Keys are generated, imported and used for real through the JDK and BouncyCastle.
 */
package com.cysavik.dsm.standin;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X448PublicKeyParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.DSAKCalculator;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.RandomDSAKCalculator;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.interfaces.EdDSAPrivateKey;
import org.bouncycastle.jcajce.interfaces.MLDSAPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class DsmStore {

    /** Operations a key gets when the request names none; EXPORT is not among them. */
    private static final List<String> DEFAULT_OPS =
            Arrays.asList("ENCRYPT", "DECRYPT", "WRAPKEY", "UNWRAPKEY", "SIGN", "VERIFY", "APPMANAGEABLE");
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Sobject> objects = new ConcurrentHashMap<>();
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private DsmStore() {
    }

    /** One security object. value is what an export returns; priv8 and pubKey hold key pairs. */
    public static final class Sobject {
        public String kid;
        public String transientKey;
        public String name;
        public String objType;
        public Integer keySize;
        public List<String> keyOps;
        public String groupId;
        public String paramSet;
        public byte[] value;
        public byte[] pubKey;
        byte[] priv8;
    }

    /** What a create request carries; null fields are left to the server's defaults. */
    public static final class Request {
        public String name;
        public String objType;
        public Integer keySize;
        public List<String> keyOps;
        public Boolean isTransient;
        public byte[] value;
        public String groupId;
        public String paramSet;
        public String ellipticCurve;
    }

    /**
     * Any API key that is not blank opens a session here; this stub does not check the key against
     * stored credentials, as a real server does.
     */
    public static String login(String apiKey) throws DsmException {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new DsmException(401, "Authentication failed: no API key");
        }
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        return token;
    }

    public static void logout(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    public static void checkSession(String token) throws DsmException {
        if (token == null || !sessions.contains(token)) {
            throw new DsmException(401, "Session does not exist");
        }
    }

    /** Finds an object by kid, transient key or name, in that order. */
    public static Sobject find(String kid, String transientKey, String name) throws DsmException {
        for (String id : new String[] {kid, transientKey}) {
            if (id != null && objects.containsKey(id)) {
                return objects.get(id);
            }
        }
        if (name != null) {
            for (Sobject s : objects.values()) {
                if (name.equals(s.name) && s.kid != null) {
                    return s;
                }
            }
        }
        throw new DsmException(404, "Security object not found");
    }

    /** Persistent objects, all of them or those with the given name. */
    public static List<Sobject> list(String name) {
        List<Sobject> found = new ArrayList<>();
        for (Sobject s : objects.values()) {
            if (s.kid != null && (name == null || name.equals(s.name))) {
                found.add(s);
            }
        }
        return found;
    }

    public static byte[] export(Sobject s) throws DsmException {
        if (!s.keyOps.contains("EXPORT")) {
            throw new DsmException(400, "Security object is not exportable");
        }
        return s.value;
    }

    public static Sobject generate(Request r) throws DsmException {
        Sobject s = newObject(r);
        try {
            switch (s.objType) {
                case "AES":
                case "DES":
                case "DES3":
                    KeyGenerator kg = KeyGenerator.getInstance(jceName(s.objType));
                    if (s.objType.equals("AES")) {
                        kg.init(r.keySize == null ? 256 : r.keySize);
                    }
                    s.value = kg.generateKey().getEncoded();
                    s.keySize = r.keySize != null ? r.keySize : s.value.length * 8;
                    break;
                case "RSA":
                    KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                    rsa.initialize(r.keySize == null ? 2048 : r.keySize);
                    setKeyPair(s, rsa.generateKeyPair());
                    break;
                case "EC":
                    setKeyPair(s, ecPair(r.ellipticCurve));
                    break;
                case "MLDSA":
                    String set = r.paramSet == null ? "MLDSA65" : r.paramSet;
                    setKeyPair(s, KeyPairGenerator.getInstance("ML-DSA-" + set.substring(5), BC).generateKeyPair());
                    break;
                default:
                    throw new DsmException(400, "Generation of " + s.objType + " is not supported");
            }
        } catch (DsmException e) {
            throw e;
        } catch (Exception e) {
            throw new DsmException(400, "Key generation failed: " + e.getMessage());
        }
        return store(s);
    }

    public static Sobject importObject(Request r) throws DsmException {
        Sobject s = newObject(r);
        if (r.value == null) {
            throw new DsmException(400, "Missing value");
        }
        try {
            switch (s.objType) {
                case "AES":
                case "DES":
                case "DES3":
                case "HMAC":
                case "CERTIFICATE":
                    s.value = r.value.clone();
                    s.keySize = r.keySize != null ? r.keySize : r.value.length * 8;
                    break;
                default:
                    ASN1Sequence seq = ASN1Sequence.getInstance(r.value);
                    if (seq.getObjectAt(0) instanceof ASN1Integer) {
                        PrivateKey priv = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(seq));
                        setKeyPair(s, new KeyPair(publicOf(priv), priv));
                    } else {
                        s.pubKey = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(seq)).getEncoded();
                        setKeySize(s, SubjectPublicKeyInfo.getInstance(seq).getAlgorithm().getAlgorithm());
                    }
            }
        } catch (Exception e) {
            throw new DsmException(400, "Invalid key material: " + e.getMessage());
        }
        return store(s);
    }

    /** A pair on the named EllipticCurve (its enum name), through BouncyCastle. */
    private static KeyPair ecPair(String curve) throws GeneralSecurityException, DsmException {
        if (curve == null) {
            throw new DsmException(400, "Missing elliptic curve");
        }
        KeyPairGenerator generator;
        String name;
        switch (curve) {
            case "ED25519": return KeyPairGenerator.getInstance("Ed25519", BC).generateKeyPair();
            case "X25519":
            case "X448": return KeyPairGenerator.getInstance(curve, BC).generateKeyPair();
            case "GOST256A":
                generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
                name = "Tc26-Gost-3410-12-256-paramSetA";
                break;
            default:
                generator = KeyPairGenerator.getInstance("EC", BC);
                name = curve.startsWith("NISTP") ? "secp" + curve.substring(5) + "r1" : curve.toLowerCase();
        }
        generator.initialize(new ECGenParameterSpec(name));
        return generator.generateKeyPair();
    }

    private static Sobject newObject(Request r) throws DsmException {
        if (r.objType == null) {
            throw new DsmException(400, "Missing object type");
        }
        Sobject s = new Sobject();
        s.objType = r.objType;
        s.name = r.name != null ? r.name : UUID.randomUUID().toString();
        s.keyOps = r.keyOps != null ? new ArrayList<>(r.keyOps) : new ArrayList<>(DEFAULT_OPS);
        s.groupId = r.groupId;
        s.paramSet = r.paramSet;
        if (Boolean.TRUE.equals(r.isTransient)) {
            s.transientKey = "tk-" + UUID.randomUUID();
        } else {
            s.kid = UUID.randomUUID().toString();
        }
        return s;
    }

    private static Sobject store(Sobject s) {
        objects.put(s.kid != null ? s.kid : s.transientKey, s);
        return s;
    }

    private static void setKeyPair(Sobject s, KeyPair pair) throws Exception {
        s.priv8 = pair.getPrivate().getEncoded();
        s.pubKey = pair.getPublic().getEncoded();
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(s.priv8);
        // RSA exports as PKCS#1 RSAPrivateKey, every other pair as PKCS#8
        s.value = s.objType.equals("RSA") ? info.parsePrivateKey().toASN1Primitive().getEncoded() : s.priv8;
        setKeySize(s, info.getPrivateKeyAlgorithm().getAlgorithm());
    }

    private static void setKeySize(Sobject s, ASN1ObjectIdentifier oid) throws Exception {
        String id = oid.getId();
        if (id.startsWith("2.16.840.1.101.3.4.3.1")) {
            s.paramSet = new String[] {"MLDSA44", "MLDSA65", "MLDSA87"}[id.charAt(id.length() - 1) - '7'];
            return;
        }
        CipherParameters pub = PublicKeyFactory.createKey(s.pubKey);
        if (pub instanceof RSAKeyParameters) {
            s.keySize = ((RSAKeyParameters) pub).getModulus().bitLength();
        } else if (pub instanceof ECKeyParameters) {
            s.keySize = ((ECKeyParameters) pub).getParameters().getCurve().getFieldSize();
        } else if (pub instanceof DSAKeyParameters) {
            s.keySize = ((DSAKeyParameters) pub).getParameters().getP().bitLength();
        } else if (pub instanceof Ed25519PublicKeyParameters || pub instanceof X25519PublicKeyParameters) {
            s.keySize = 255;
        } else if (pub instanceof X448PublicKeyParameters) {
            s.keySize = 448;
        }
    }

    private static PublicKey publicOf(PrivateKey k) throws GeneralSecurityException {
        if (k instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey r = (RSAPrivateCrtKey) k;
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(r.getModulus(), r.getPublicExponent()));
        } else if (k instanceof org.bouncycastle.jce.interfaces.ECPrivateKey) {
            org.bouncycastle.jce.interfaces.ECPrivateKey e = (org.bouncycastle.jce.interfaces.ECPrivateKey) k;
            return KeyFactory.getInstance("EC", BC).generatePublic(
                    new ECPublicKeySpec(e.getParameters().getG().multiply(e.getD()).normalize(), e.getParameters()));
        } else if (k instanceof DSAPrivateKey) {
            DSAParams p = ((DSAPrivateKey) k).getParams();
            return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(
                    p.getG().modPow(((DSAPrivateKey) k).getX(), p.getP()), p.getP(), p.getQ(), p.getG()));
        } else if (k instanceof EdDSAPrivateKey) {
            return ((EdDSAPrivateKey) k).getPublicKey();
        } else if (k instanceof MLDSAPrivateKey) {
            return ((MLDSAPrivateKey) k).getPublicKey();
        }
        throw new GeneralSecurityException("Unsupported key " + k.getAlgorithm());
    }

    /** Returns {cipher, iv, tag}; iv is the one used, generated when none is given. */
    public static byte[][] encrypt(Sobject s, String alg, String mode, byte[] plain, byte[] iv, Integer tagLen,
            byte[] ad) throws DsmException {
        try {
            if (s.objType.equals("RSA")) {
                return new byte[][] {rsaCipher(s, mode, Cipher.ENCRYPT_MODE).doFinal(plain), null, null};
            }
            Cipher cipher = Cipher.getInstance(transformation(s, alg, mode));
            if (iv == null && !mode.equals("ECB")) {
                iv = new byte[mode.equals("GCM") ? 12 : cipher.getBlockSize()];
                RANDOM.nextBytes(iv);
            }
            int tagBits = tagLen == null || tagLen == 0 ? 128 : tagLen;
            cipher.init(Cipher.ENCRYPT_MODE, secret(s), params(mode, iv, tagBits));
            if (ad != null && mode.equals("GCM")) {
                cipher.updateAAD(ad);
            }
            byte[] out = cipher.doFinal(plain);
            if (mode.equals("GCM")) {
                int cut = out.length - tagBits / 8;
                return new byte[][] {Arrays.copyOf(out, cut), iv, Arrays.copyOfRange(out, cut, out.length)};
            }
            return new byte[][] {out, iv, null};
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new DsmException(400, "Encryption failed: " + e);
        }
    }

    public static byte[] decrypt(Sobject s, String alg, String mode, byte[] cipherText, byte[] iv, byte[] tag)
            throws DsmException {
        try {
            if (s.objType.equals("RSA")) {
                return rsaCipher(s, mode, Cipher.DECRYPT_MODE).doFinal(cipherText);
            }
            Cipher cipher = Cipher.getInstance(transformation(s, alg, mode));
            cipher.init(Cipher.DECRYPT_MODE, secret(s), params(mode, iv, tag == null ? 128 : tag.length * 8));
            if (tag != null) {
                cipher.update(cipherText);
                return cipher.doFinal(tag);
            }
            return cipher.doFinal(cipherText);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new DsmException(400, "Decryption failed: " + e);
        }
    }

    private static String transformation(Sobject s, String alg, String mode) throws DsmException {
        if (alg != null && !alg.equals(s.objType)) {
            throw new DsmException(400, "Algorithm " + alg + " does not match key type " + s.objType);
        }
        String m = mode == null ? "ECB" : mode;
        switch (m) {
            case "ECB": return jceName(s.objType) + "/ECB/NoPadding";
            case "CBC": return jceName(s.objType) + "/CBC/PKCS5Padding";
            case "CBCNOPAD": return jceName(s.objType) + "/CBC/NoPadding";
            case "GCM": return jceName(s.objType) + "/GCM/NoPadding";
            default: throw new DsmException(400, "Unsupported mode " + mode);
        }
    }

    private static java.security.spec.AlgorithmParameterSpec params(String mode, byte[] iv, int tagBits) {
        if (mode == null || mode.equals("ECB")) {
            return null;
        }
        return mode.equals("GCM") ? new GCMParameterSpec(tagBits, iv) : new IvParameterSpec(iv);
    }

    private static Key secret(Sobject s) throws DsmException {
        if (s.value == null || s.priv8 != null || s.pubKey != null) {
            throw new DsmException(400, "Not a symmetric key");
        }
        return new SecretKeySpec(s.value, jceName(s.objType));
    }

    private static String jceName(String objType) {
        return objType.equals("DES3") ? "DESede" : objType;
    }

    private static Cipher rsaCipher(Sobject s, String mode, int opmode) throws GeneralSecurityException, DsmException {
        Key key = opmode == Cipher.ENCRYPT_MODE ? publicKey(s) : privateKey(s);
        if ("PKCS1_V15".equals(mode)) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(opmode, key);
            return cipher;
        }
        if (mode == null || !mode.startsWith("OAEP_MGF1_")) {
            throw new DsmException(400, "Unsupported RSA mode " + mode);
        }
        String hash = jdkDigest(mode.substring("OAEP_MGF1_".length()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(opmode, key, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
        return cipher;
    }

    private static PublicKey publicKey(Sobject s) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(s.pubKey));
    }

    private static PrivateKey privateKey(Sobject s) throws GeneralSecurityException, DsmException {
        if (s.priv8 == null) {
            throw new DsmException(400, "Security object has no private key");
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(s.priv8));
    }

    /**
     * Signs hash (already digested with hashAlg) or data. pssMgfHash selects RSA PSS with that MGF1
     * hash. An Ed25519 key signs data as Ed25519 and a SHA-512 hash as Ed25519ph. deterministic
     * makes EC and DSA keys take k from RFC 6979 with the hash algorithm.
     */
    public static byte[] sign(Sobject s, String hashAlg, byte[] hash, byte[] data, String pssMgfHash,
            boolean deterministic) throws DsmException {
        if (s.priv8 == null) {
            throw new DsmException(400, "Security object has no private key");
        }
        try {
            CipherParameters key = PrivateKeyFactory.createKey(s.priv8);
            if (key instanceof Ed25519PrivateKeyParameters && hash != null) {
                byte[] sig = new byte[Ed25519.SIGNATURE_SIZE];
                ((Ed25519PrivateKeyParameters) key).sign(Ed25519.Algorithm.Ed25519ph, new byte[0], hash, 0, hash.length, sig, 0);
                return sig;
            }
            Signer signer = signer(key, hashAlg, pssMgfHash, deterministic);
            signer.init(true, key);
            byte[] input = input(key, hashAlg, hash, data);
            signer.update(input, 0, input.length);
            return signer.generateSignature();
        } catch (DsmException e) {
            throw e;
        } catch (Exception e) {
            throw new DsmException(400, "Signing failed: " + e);
        }
    }

    public static boolean verify(Sobject s, String hashAlg, byte[] hash, byte[] data, String pssMgfHash, byte[] signature)
            throws DsmException {
        if (s.pubKey == null) {
            throw new DsmException(400, "Security object has no public key");
        }
        try {
            CipherParameters key = PublicKeyFactory.createKey(s.pubKey);
            if (key instanceof Ed25519PublicKeyParameters && hash != null) {
                return ((Ed25519PublicKeyParameters) key).verify(Ed25519.Algorithm.Ed25519ph, new byte[0], hash, 0, hash.length, signature, 0);
            }
            Signer signer = signer(key, hashAlg, pssMgfHash, false);
            signer.init(false, key);
            byte[] input = input(key, hashAlg, hash, data);
            signer.update(input, 0, input.length);
            return signer.verifySignature(signature);
        } catch (DsmException e) {
            throw e;
        } catch (Exception e) {
            throw new DsmException(400, "Verification failed: " + e);
        }
    }

    /** The bytes the signer takes: the data for Ed25519, else the hash, computed here from data if need be. */
    private static byte[] input(CipherParameters key, String hashAlg, byte[] hash, byte[] data) throws DsmException {
        if (key instanceof Ed25519PrivateKeyParameters || key instanceof Ed25519PublicKeyParameters || hash != null) {
            if (hash == null && data == null) {
                throw new DsmException(400, "Either hash or data is required");
            }
            return hash != null ? hash : data;
        }
        if (data == null) {
            throw new DsmException(400, "Either hash or data is required");
        }
        return digest(hashAlg, data);
    }

    private static Signer signer(CipherParameters key, String hashAlg, String pssMgfHash, boolean deterministic)
            throws DsmException {
        if (key instanceof RSAKeyParameters) {
            if (pssMgfHash != null) {
                Digest content = bcDigest(hashAlg);
                return PSSSigner.createRawSigner(new RSABlindedEngine(), content, bcDigest(pssMgfHash),
                        content.getDigestSize(), PSSSigner.TRAILER_IMPLICIT);
            }
            return new RSADigestSigner(new NullDigest(), digestOid(hashAlg));
        } else if (key instanceof ECKeyParameters) {
            return new DSADigestSigner(new ECDSASigner(k(hashAlg, deterministic)), new NullDigest());
        } else if (key instanceof DSAKeyParameters) {
            return new DSADigestSigner(new DSASigner(k(hashAlg, deterministic)), new NullDigest());
        } else if (key instanceof Ed25519PrivateKeyParameters || key instanceof Ed25519PublicKeyParameters) {
            return new Ed25519Signer();
        }
        throw new DsmException(400, "Signing is not supported for this key");
    }

    private static DSAKCalculator k(String hashAlg, boolean deterministic) throws DsmException {
        return deterministic ? new HMacDSAKCalculator(bcDigest(hashAlg)) : new RandomDSAKCalculator();
    }

    private static ASN1ObjectIdentifier digestOid(String alg) throws DsmException {
        switch (String.valueOf(alg)) {
            case "SHA1": return new ASN1ObjectIdentifier("1.3.14.3.2.26");
            case "SHA256": return NISTObjectIdentifiers.id_sha256;
            case "SHA384": return NISTObjectIdentifiers.id_sha384;
            case "SHA512": return NISTObjectIdentifiers.id_sha512;
            default: throw new DsmException(400, "Unsupported hash algorithm " + alg);
        }
    }

    private static Digest bcDigest(String alg) throws DsmException {
        switch (String.valueOf(alg)) {
            case "SHA1": return new SHA1Digest();
            case "SHA256": return new SHA256Digest();
            case "SHA384": return new SHA384Digest();
            case "SHA512": return new SHA512Digest();
            case "STREEBOG256": return new GOST3411_2012_256Digest();
            case "STREEBOG512": return new GOST3411_2012_512Digest();
            default: throw new DsmException(400, "Unsupported hash algorithm " + alg);
        }
    }

    private static String jdkDigest(String alg) {
        return "SHA-" + alg.substring(3);
    }

    public static byte[] digest(String alg, byte[] data) throws DsmException {
        if (data == null) {
            throw new DsmException(400, "Missing data");
        }
        Digest d = bcDigest(alg);
        byte[] out = new byte[d.getDigestSize()];
        d.update(data, 0, data.length);
        d.doFinal(out, 0);
        return out;
    }
}
