/*
 * Implements DSA signing and verification for java.security.Signature. Message bytes are hashed
 * in-process, and only the finished digest and the key's descriptor go to the signature service
 * for the actual sign or verify step. Each nested subclass fixes one hash name, which the
 * constructor resolves two ways: to a DigestAlgorithms entry, whose value is sent with every
 * request, and to a MessageDigest from the configured provider. Callers init with one key role,
 * feed data through the update methods, then sign or verify. The digestReset flag tracks whether
 * the digest holds input that a later init must discard.
 */
package com.cysavik.sdkms.jce.provider.signatures;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.constants.DigestAlgorithms;
import com.cysavik.sdkms.jce.provider.keys.asym.dsa.DSAPrivateKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.dsa.DSAPublicKeyImpl;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.model.SignResponse;
import com.cysavik.sdkms.v1.model.VerifyResponse;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.slf4j.LoggerFactory;

/**
 * Various implementations of SignatureSpi class are provided. Each implementation
 * is a DSA signature algorithm specified by a digest algorithm.
 *
 * Each algorithm is implemented by an inner class, which in turn
 * delegates its functionality to this class.
 *
 * Advice: when modifying the functionality in this subclass, please do it within
 * the boundaries of its base class.
 */
public class DSASignature extends SignatureSpi {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(DSASignature.class));
    private MessageDigest md = null;
    private DigestAlgorithms digestAlgorithm;
    private DSAPublicKeyImpl publicKey;
    private DSAPrivateKeyImpl privateKey;
    /**
     * True while the digest holds no input: set after construction, after a reset and after a
     * finished digest, and cleared by any update, so resetDigest can skip needless resets.
     */
    private boolean digestReset;

    DSASignature(String digestAlgorithm) {
        LOGGER.debug("Initializing DSA Signature");

        // Unsupported names map to null and stop construction here, before any digest lookup is
        // attempted.
        this.digestAlgorithm = DigestAlgorithms.getByKey(digestAlgorithm);
        if (this.digestAlgorithm == null) {
            throw new ProviderException("The digest algorithm " + digestAlgorithm + " is not supported");
        }

        try {
            // The digest is taken from the configured provider name, so a provider lacking the
            // algorithm fails at construction rather than at sign time.
            md = MessageDigest.getInstance(digestAlgorithm, Configuration.getInstance().getProviderName());
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            LOGGER.logAndRaiseProviderException("Failed to initialize DSA Signature", e);
        }
        digestReset = true;
    }

    /**
     * engineInitVerify
     *
     * @param publicKey PublicKey
     * @throws InvalidKeyException
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        LOGGER.debug("DSA Signature: verify init");

        // Only this provider's DSA public key class is accepted, because verification needs its
        // key descriptor rather than raw key material.
        if (!(publicKey instanceof DSAPublicKeyImpl)) {
            throw new InvalidKeyException("Key is not of type DSAPublicImpl");
        }
        // Clearing the private key leaves only the verify role set on this object.
        this.privateKey = null;
        this.publicKey = (DSAPublicKeyImpl) publicKey;
        // Discards data hashed before re-initialization, so the new operation starts from an empty
        // digest.
        resetDigest();
    }

    /**
     * engineInitSign
     *
     * @param privateKey PrivateKey
     * @throws InvalidKeyException
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        LOGGER.debug("DSASignature: sign init");

        if (!(privateKey instanceof DSAPrivateKeyImpl)) {
            throw new InvalidKeyException("Only DSAPrivateKeyImpl is supported");
        }

        this.privateKey = (DSAPrivateKeyImpl)privateKey;
        this.publicKey = null;
        resetDigest();
    }

    /**
     * engineUpdate
     *
     * @param b byte
     * @throws SignatureException
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        LOGGER.debug("DSA Signature: sign update");
        md.update(b);
        // Marks the digest as holding input, so a later init will reset it.
        digestReset = false;
    }

    /**
     * engineUpdate
     *
     * @param b   byte[]
     * @param off int
     * @param len int
     * @throws SignatureException
     */
    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        LOGGER.debug("DSA Signature: sign update");
        md.update(b, off, len);
        digestReset = false;
    }

    /**
     * engineSign
     *
     * @throws SignatureException
     * @return byte[]
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        LOGGER.debug("DSA Signature: sign final");
        // Finishing the digest also resets it, so the same object can take a new message for the
        // same key without another init.
        byte[] digest = getDigestValue();

        // Only the hash is sent; for example, SHA256withDSA sends a 32-byte SHA-256 digest
        // together with the digest algorithm value and the private key's descriptor, and passes
        // null as the last argument.
        SignResponse signResponse = SdkmsSignatureService.signDigest(digest, digestAlgorithm.getValue(), this.privateKey.getKeyDescriptor(), null);

        return signResponse.getSignature();
    }

    /**
     * engineVerify
     *
     * @param bytes byte[]
     * @throws SignatureException
     */
    @Override
    protected boolean engineVerify(byte[] bytes) throws SignatureException {
        LOGGER.debug("DSA Signature: verify final");

        byte[] digest = getDigestValue();

        // The caller's signature bytes and the locally computed digest are checked by the service
        // against the public key's descriptor, and its boolean result is returned unchanged.
        VerifyResponse verifyResponse = SdkmsSignatureService.verifyDigest(bytes, digest, digestAlgorithm.getValue(), this.publicKey.getKeyDescriptor(), null);

        return verifyResponse.getResult();
    }

    /**
     * engineSetParameter
     *
     * @param param String
     * @param value Object
     */
    @Override
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        // Setting parameters is not supported, and the call is routed to the logger helper's
        // provider-exception path.
        LOGGER.logAndRaiseProviderException("method setParameter() not supported", null);
    }

    /**
     * engineGetParameter
     *
     * @param param String
     * @return Object
     * @throws InvalidParameterException
     */
    @Override
    protected Object engineGetParameter(String param)
            throws InvalidParameterException {
        LOGGER.logAndRaiseProviderException("method getParameter() not supported", null);
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // No algorithm parameters apply to these signatures, so callers get null.
        return null;
    }


    /**
     * Flags the digest as clean before hashing, because MessageDigest.digest resets its own state
     * after producing the value.
     */
    private byte[] getDigestValue(){
        digestReset = true;
        return this.md.digest();
    }
    private void resetDigest(){
        // Skips the reset when nothing was hashed since the last reset or finished digest.
        if(!digestReset) {
            md.reset();
            digestReset = true;
        }
    }

    /**
     * Each nested class passes one name that serves both as the DigestAlgorithms key and as the
     * MessageDigest algorithm name; SHA1withDSA uses "SHA1".
     */
    public static final class SHA1withDSA extends DSASignature {
        public SHA1withDSA() {
            super("SHA1");
            LOGGER.debug("DSASignature: being initialized for SHA1withDSA");
        }
    }

    public static final class SHA256withDSA extends DSASignature {
        public SHA256withDSA() {
            super("SHA-256");
            LOGGER.debug("DSASignature: being initialized for SHA256withDSA");
        }
    }

    public static final class SHA384withDSA extends DSASignature {
        public SHA384withDSA() {
            super("SHA-384");
            LOGGER.debug("DSASignature: being initialized for SHA384withDSA");
        }
    }

    /**
     * SHA-512 produces a 64-byte digest, the largest of the four variants sent to the service.
     */
    public static final class SHA512withDSA extends DSASignature {
        public SHA512withDSA() {
            super("SHA-512");
            LOGGER.debug("DSASignature: being initialized for SHA512withDSA");
        }
    }
}
