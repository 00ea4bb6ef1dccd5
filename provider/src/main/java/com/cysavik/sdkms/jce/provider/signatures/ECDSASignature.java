/*
 * Provides ECDSA signing and verification, including Streebog-hashed variants. Input is hashed
 * in-process with a MessageDigest from the configured provider, and only the digest, the
 * DigestAlgorithms value and the key's descriptor are handed to the signature service. The
 * abstract base holds all behaviour, and each nested final class only passes a hash name to the
 * constructor. A caller initializes with one key role, streams data through any of the three
 * update forms, then signs or verifies. needsReset records whether the digest holds input that a
 * later init must discard.
 */
package com.cysavik.sdkms.jce.provider.signatures;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.constants.DigestAlgorithms;
import com.cysavik.sdkms.jce.provider.keys.asym.elliptic.ECPrivateKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.elliptic.ECPublicKeyImpl;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.model.SignResponse;
import com.cysavik.sdkms.v1.model.VerifyResponse;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.slf4j.LoggerFactory;

/**
 * Various implementations of SignatureSpi class are provided. Each implementation
 * is an ECDSA signature algorithm specified by a digest algorithm.
 *
 * Each algorithm is implemented by an interior class, which in turn
 * delegates its functionality to this abstract class.
 *
 * Advice: when modifying the functionality in this subclass, please do it within
 * the boundaries of its base class.
 */
abstract class ECDSASignature extends SignatureSpi {

    /**
     * Null when the instance is built through the no-argument constructor, which is why
     * resetDigest checks for null before resetting.
     */
    private MessageDigest messageDigest;
    private ECPrivateKeyImpl privateKey;
    private ECPublicKeyImpl publicKey;
    private DigestAlgorithms digestAlgorithm;
    /**
     * True once an update has fed bytes in; false after construction, after a reset and after a
     * finished digest.
     */
    private boolean needsReset;

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(ECDSASignature.class));

    /**
     * None of the nested classes uses this constructor; it leaves both the digest and the digest
     * algorithm unset.
     */
    ECDSASignature() {
        this.messageDigest = null;
    }

    ECDSASignature(String digestName) {

        // For example, "SHA-256" resolves to an entry whose value is later sent with each request,
        // while an unknown name gives null and is reported through the logger helper.
        digestAlgorithm = DigestAlgorithms.getByKey(digestName);

        if (digestAlgorithm == null) {
            LOGGER.logAndRaiseProviderException("The digest algorithm " + digestName + " is not supported", null);
        }

        messageDigest = null;

        try {
            // Resolved against the configured provider, so a missing hash, including the Streebog
            // ones, surfaces at construction.
            messageDigest = MessageDigest.getInstance(digestName, Configuration.getInstance().getProviderName());
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            LOGGER.logAndRaiseProviderException(e.getMessage(), e);
        }
        needsReset = false;
    }

    /**
     * engineInitVerify
     *
     * @param publicKey PublicKey
     * @throws InvalidKeyException
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        LOGGER.debug("ECDSASignature: verify init");

        if (!(publicKey instanceof ECPublicKeyImpl)) {
            throw new InvalidKeyException("Only ECPublicKeyImpl is supported");
        }

        this.publicKey = (ECPublicKeyImpl)publicKey;
        this.privateKey = null;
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
        // Delegates with a null random source; the two-argument form never reads its random
        // argument.
        engineInitSign(privateKey, null);
    }

    /**
     * engineInitSign
     *
     * @param privateKey PrivateKey
     * @param random
     * @throws InvalidKeyException
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        LOGGER.debug("ECDSASignature: sign init");

        if (!(privateKey instanceof ECPrivateKeyImpl)) {
            throw new InvalidKeyException("Only ECPrivateKeyImpl is supported");
        }

        // Setting the private key and clearing the public one leaves only the sign role active.
        this.privateKey = (ECPrivateKeyImpl)privateKey;
        this.publicKey = null;

        // Drops any data hashed under the previous key, so the new operation starts empty.
        resetDigest();
    }

    protected void resetDigest() {
        // Resets only when an update happened since the last reset or finished digest; otherwise
        // the digest is already empty.
        if (needsReset) {
            if (messageDigest != null) {
                messageDigest.reset();
            }
            needsReset = false;
        }
    }

    protected byte[] getDigestValue() throws SignatureException {
        // MessageDigest.digest resets the digest itself, so clearing the flag here keeps it
        // accurate without an extra reset.
        needsReset = false;
        return messageDigest.digest();
    }

    /**
     * engineUpdate
     *
     * @param b byte
     * @throws SignatureException
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        LOGGER.debug("ECDSASignature: sign update");
        messageDigest.update(b);
        // Records that the digest now holds input.
        needsReset = true;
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
        LOGGER.debug("ECDSASignature: sign update");
        messageDigest.update(b, off, len);
        needsReset = true;
    }

    @Override
    protected void engineUpdate(ByteBuffer byteBuffer) {
        LOGGER.debug("ECDSASignature: sign update");
        // An empty buffer returns early, so needsReset is not raised by a call that fed no bytes.
        int len = byteBuffer.remaining();
        if (len <= 0) {
            return;
        }
        // Consumes all remaining bytes, moving the buffer's position up to its limit.
        messageDigest.update(byteBuffer);
        needsReset = true;
    }

    /**
     * engineSign
     * @return byte[]
     * @throws SignatureException
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        LOGGER.debug("ECDSASignature: sign final");
        // Completes and resets the digest in one step; a further sign on the same key hashes only
        // data added afterwards.
        byte[] digest = getDigestValue();
        // Only the hash is sent; for example, SHA384withEC sends a 48-byte digest with the SHA-384
        // value and the private key's descriptor.
        SignResponse signResponse = SdkmsSignatureService.signDigest(digest, digestAlgorithm.getValue(), privateKey.getKeyDescriptor(), null);

        return signResponse.getSignature();
    }

    /**
     * engineVerify
     *
     * @param signature byte[]
     * @throws SignatureException
     */
    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        LOGGER.debug("ECDSASignature: verify final");

        byte[] digest = getDigestValue();
        // The caller's signature and the local digest are checked by the service against the
        // public key's descriptor, and its boolean result is returned directly.
        VerifyResponse verifyResponse = SdkmsSignatureService.verifyDigest(signature, digest, digestAlgorithm.getValue(), publicKey.getKeyDescriptor(), null);
        return verifyResponse.getResult();
    }

    /**
     * engineSetParameter
     *
     * @param param String
     * @param value Object
     * @deprecated
     */
    @Deprecated
    @Override
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        // Throws the unchecked UnsupportedOperationException instead of the declared
        // InvalidParameterException, so callers catching only the declared type will not catch it.
        throw new UnsupportedOperationException("setParameter() not supported");
    }

    /**
     * engineGetParameter
     *
     * @param param String
     * @return Object
     * @throws InvalidParameterException
     */
    @Deprecated
    @Override
    protected Object engineGetParameter(String param)
            throws InvalidParameterException {
        // Reading parameters fails the same way as setting them.
        throw new UnsupportedOperationException("getParameter() not supported");
    }

    public static final class SHA1withEC extends ECDSASignature {
        public SHA1withEC() {
            super("SHA1");
            LOGGER.debug("ECDSASignature: being initialized for SHA1withECDSA");
        }
    }

    public static final class SHA256withEC extends ECDSASignature {
        public SHA256withEC() {
            super("SHA-256");
            LOGGER.debug("ECDSASignature: being initialized for SHA256withECDSA");
        }
    }

    public static final class SHA384withEC extends ECDSASignature {
        public SHA384withEC() {
            super("SHA-384");
            LOGGER.debug("ECDSASignature: being initialized for SHA384withECDSA");
        }
    }

    public static final class SHA512withEC extends ECDSASignature {
        public SHA512withEC() {
            super("SHA-512");
            LOGGER.debug("ECDSASignature: being initialized for SHA512withECDSA");
        }
    }

    /**
     * The Streebog variants take the same path as the SHA ones; only the name handed to the digest
     * lookup differs.
     */
    public static final class Streebog256withEC extends ECDSASignature {
        public Streebog256withEC() {
            super("Streebog-256");
            LOGGER.debug("ECDSASignature: being initialized for Streebog256withECDSA");
        }
    }

    public static final class Streebog512withEC extends ECDSASignature {
        public Streebog512withEC() {
            super("Streebog-512");
            LOGGER.debug("ECDSASignature: being initialized for Streebog512withECDSA");
        }
    }
}
