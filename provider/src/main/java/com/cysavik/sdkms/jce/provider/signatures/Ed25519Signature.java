/*
 * Implements Ed25519 and its prehashed form Ed25519ph for java.security.Signature by collecting
 * every update in a byte buffer and sending it to the signature service when the operation
 * finishes. For Ed25519 the whole buffered message goes to signData or verifyData. For Ed25519ph
 * the buffer is first hashed with SHA-512 from the configured provider, and only the digest goes
 * to signDigest or verifyDigest. Both forms send the SHA512 DigestAlgorithms value and the key's
 * descriptor. resetFields empties the buffer and the digest after each init, sign or verify, so
 * the next message starts clean.
 */
package com.cysavik.sdkms.jce.provider.signatures;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.constants.DigestAlgorithms;
import com.cysavik.sdkms.jce.provider.keys.asym.elliptic.ECPrivateKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.elliptic.ECPublicKeyImpl;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.model.VerifyResponse;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.slf4j.LoggerFactory;

/**
 * Various implementations of SignatureSpi class are provided. Each implementation
 * is an Ed25519 variant, either on the plain data or on its pre-computed hash.
 *
 * Each algorithm is implemented by an inner class, which in turn
 * delegates its functionality to this class.
 *
 * Advice: when modifying the functionality in this subclass, please do it within
 * the boundaries of its base class.
 */
public class Ed25519Signature extends SignatureSpi {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(Ed25519Signature.class));
    /**
     * Holds the whole message until sign or verify, so memory grows with the input size;
     * resetFields empties it.
     */
    private final ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
    /**
     * Sent as the digest value in every request, and also used as the prehash algorithm in the
     * prehashed form.
     */
    private static final DigestAlgorithms ED25519_DIGEST_ALGO = DigestAlgorithms.SHA512;
    /**
     * Stays null unless the instance is prehashed; resetFields checks for that.
     */
    private MessageDigest messageDigest = null;
    private boolean preHashed = false;
    private ECPrivateKeyImpl privateKey;
    private ECPublicKeyImpl publicKey;

    public Ed25519Signature() {
        // Defaults to the pure form, which sends raw data rather than a hash.
        this(false);
    }

    public Ed25519Signature(boolean preHashed) {
        this.preHashed = preHashed;

        if (this.preHashed) {
            try {
                // Looks up SHA-512 by the enum's key name under the configured provider.
                this.messageDigest = MessageDigest.getInstance(ED25519_DIGEST_ALGO.getKey(), Configuration.getInstance().getProviderName());
            }
            catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                LOGGER.logAndRaiseProviderException(e.getMessage(), e);
            }
        }
    }

    /**
     * engineInitVerify
     *
     * @param publicKey PublicKey
     * @throws InvalidKeyException
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        LOGGER.debug("Ed25519Signature: verify init");

        // Edwards keys share the EC key classes used for ECDSA, and only this provider's
        // implementation is accepted so that its descriptor can be read.
        if (!(publicKey instanceof ECPublicKeyImpl)) {
            throw new InvalidKeyException("Only ECPublicKeyImpl is supported");
        }

        this.publicKey = (ECPublicKeyImpl) publicKey;
        this.privateKey = null;
        // Discards anything buffered before this init.
        resetFields();
    }

    /**
     * engineInitSign
     *
     * @param privateKey PrivateKey
     * @throws InvalidKeyException
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        LOGGER.debug("Ed25519Signature: sign init");

        if (!(privateKey instanceof ECPrivateKeyImpl)) {
            throw new InvalidKeyException("Only ECPrivateKeyImpl is supported");
        }

        this.privateKey = (ECPrivateKeyImpl) privateKey;
        this.publicKey = null;
        resetFields();
    }

    /**
     * engineUpdate
     *
     * @param b byte
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        LOGGER.debug("Ed25519Signature: sign update");
        // Updates only buffer the bytes; no hashing happens until sign or verify.
        this.dataBuffer.write(b);
    }

    /**
     * engineUpdate
     *
     * @param b byte[]
     * @param off offset
     * @param len length of data
     */
    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        LOGGER.debug("Ed25519Signature: sign update");
        this.dataBuffer.write(b, off, len);
    }

    /**
     * engineSign
     * @return byte[]
     * @throws SignatureException
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        LOGGER.debug("Ed25519Signature: sign final");
        try {
            if (this.preHashed) {
                // digest(byte[]) hashes the full buffer in one call; for example, a 100-byte
                // message becomes a 64-byte SHA-512 digest sent to signDigest.
                byte[] digest = messageDigest.digest(this.dataBuffer.toByteArray());
                return SdkmsSignatureService.signDigest(
                        digest, ED25519_DIGEST_ALGO.getValue(), this.privateKey.getKeyDescriptor(), null).getSignature();
            }
            else {
                // The pure form sends the complete buffered message, not a hash of it.
                return SdkmsSignatureService.signData(
                        this.dataBuffer.toByteArray(), ED25519_DIGEST_ALGO.getValue(), this.privateKey.getKeyDescriptor(), null).getSignature();
            }
        }
        finally {
            // Runs even when the service call throws, so data from a failed operation is not
            // carried into the next message.
            resetFields();
        }
    }

    /**
     * engineVerify
     *
     * @param signature byte[]
     * @throws SignatureException
     */
    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        LOGGER.debug("Ed25519Signature: sign verify");
        try {
            if (this.preHashed) {
                byte[] digest = messageDigest.digest(this.dataBuffer.toByteArray());
                VerifyResponse verifyResponse = SdkmsSignatureService.verifyDigest(
                        signature, digest, ED25519_DIGEST_ALGO.getValue(), this.publicKey.getKeyDescriptor(), null);
                return verifyResponse.getResult();
            }
            else {
                VerifyResponse verifyResponse = SdkmsSignatureService.verifyData(
                        signature, this.dataBuffer.toByteArray(), ED25519_DIGEST_ALGO.getValue(), this.publicKey.getKeyDescriptor(), null);
                return verifyResponse.getResult();
            }
        }
        finally {
            // Clears the buffer after verification for the same reason as after signing.
            resetFields();
        }
    }

    /**
     * engineSetParameter
     *
     * @param param String
     * @param value Object
     */
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // Throws an unchecked exception rather than the declared InvalidParameterException.
        throw new UnsupportedOperationException("setParameter() not supported");
    }

    /**
     * engineGetParameter
     *
     * @param param String
     * @return Object
     * @throws InvalidParameterException
     */
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        // Queries return null for any name instead of failing, unlike setParameter.
        return null;
    }

    protected void resetFields() {
        // Only the prehashed form has a digest; digest(byte[]) already resets it, so this mainly
        // matters when an init interrupts unfinished work.
        if (this.messageDigest != null) {
            this.messageDigest.reset();
        }
        this.dataBuffer.reset();
    }

    public static final class Ed25519 extends Ed25519Signature {
        public Ed25519() {
            LOGGER.debug("Ed25519Signature: being initialized for Ed25519");
        }
    }

    public static final class Ed25519ph extends Ed25519Signature {
        public Ed25519ph() {
            super(true);
            LOGGER.debug("Ed25519Signature: being initialized for Ed25519ph");
        }
    }
}
