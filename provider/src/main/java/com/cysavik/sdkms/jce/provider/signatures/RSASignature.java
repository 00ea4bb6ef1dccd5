/*
 * Implements RSA signing and verification by hashing the message locally and sending only the
 * digest to SdkmsSignatureService, along with a key descriptor and a padding mode. An init method
 * stores one key type and clears the other, the update calls feed a MessageDigest, and engineSign
 * or engineVerify takes the digest and makes the service call. The field pssDigestAlgorithm picks
 * the padding: null means PKCS#1 v1.5, and otherwise PSS with MGF1 over that hash. Nested final
 * classes fix the digest for each algorithm name, and a PSSParameterSpec can change both hashes
 * after construction.
 */
package com.cysavik.sdkms.jce.provider.signatures;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.constants.DigestAlgorithms;
import com.cysavik.sdkms.jce.provider.keys.asym.rsa.RSAPrivateKeyImpl;
import com.cysavik.sdkms.jce.provider.keys.asym.rsa.RSAPublicKeyImpl;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.model.Mgf;
import com.cysavik.sdkms.v1.model.MgfMgf1;
import com.cysavik.sdkms.v1.model.RsaSignaturePaddingPSS;
import com.cysavik.sdkms.v1.model.SignResponse;
import com.cysavik.sdkms.v1.model.SignatureMode;
import com.cysavik.sdkms.v1.model.VerifyResponse;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.slf4j.LoggerFactory;

public abstract class RSASignature extends SignatureSpi {

    /**
     * md holds the running hash, and digestReset is true while md has taken no data since its last
     * reset or digest, which lets resetDigest skip a needless reset.
     */
    private MessageDigest md = null;
    private boolean digestReset;
    private RSAPrivateKeyImpl privateKey;
    private RSAPublicKeyImpl publicKey;
    /**
     * digestAlgorithm names both the local hash and the hashAlg sent to the service;
     * pssDigestAlgorithm is the MGF1 hash and stays null for PKCS#1 v1.5.
     */
    private DigestAlgorithms digestAlgorithm;
    private DigestAlgorithms pssDigestAlgorithm;
    private String transientKey;
    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(RSASignature.class));

    /**
     * Package-private, so only the nested subclasses build it. An unknown name fails at once with
     * ProviderException, and a known one gets a MessageDigest from the provider named in
     * Configuration.
     */
    RSASignature(String digestAlgorithm) {
        LOGGER.debug("Initializing RSA Signature");
        this.digestAlgorithm = DigestAlgorithms.getByKey(digestAlgorithm);
        if (this.digestAlgorithm == null) throw new ProviderException("The digest algorithm " + digestAlgorithm + " is not supported");
        try {
            md = MessageDigest.getInstance(digestAlgorithm, Configuration.getInstance().getProviderName());
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            LOGGER.logAndRaiseProviderException("Failed to initialize RSA Signature", e);
        }
        digestReset = true;
    }

    /**
     * Stores whatever getByKey returns, so an unknown name leaves null and the instance signs with
     * PKCS#1 v1.5.
     */
    protected void setPssDigestAlgorithm(String pssDigestAlgorithm) {
        this.pssDigestAlgorithm = DigestAlgorithms.getByKey(pssDigestAlgorithm);
    }

    /**
     * Only RSAPublicKeyImpl is accepted because verification sends its key descriptor, and
     * clearing privateKey ties this instance to verify mode until the next init.
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        LOGGER.debug("RSA Signature: verify init");
        if (!(publicKey instanceof RSAPublicKeyImpl)) throw new InvalidKeyException("Key is not of type RSAPublicImpl");
        this.privateKey = null;
        this.publicKey = (RSAPublicKeyImpl) publicKey;
        initCommon(this.publicKey, null);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        engineInitSign(privateKey, null);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
            throws InvalidKeyException {
        LOGGER.debug("RSA Signature: sign init");
        if (!(privateKey instanceof RSAPrivateKeyImpl)) throw new InvalidKeyException("Key is not of type RSAPublicImpl");
        this.privateKey = (RSAPrivateKeyImpl) privateKey;
        this.publicKey = null;
        initCommon(this.privateKey, random);
    }

    /**
     * Re-initialising drops any bytes fed through update since the last sign or verify, so each
     * new operation starts from an empty hash.
     */
    private void initCommon(RSAKey rsaKey, SecureRandom random) throws InvalidKeyException {
        resetDigest();
    }

    private void resetDigest() {
        if (!digestReset) {
            md.reset();
            digestReset = true;
        }
    }

    /**
     * MessageDigest.digest() returns the hash and also resets md, so the flag is set with no
     * separate reset. For example, update("abc") then sign leaves md empty, and a following init
     * skips md.reset().
     */
    private byte[] getDigestValue() {
        digestReset = true;
        return md.digest();
    }

    /**
     * Each update overload feeds md and clears the flag, which marks data that the next init must
     * discard.
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        LOGGER.debug("RSA Signature: sign update");
        md.update(b);
        digestReset = false;
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len)
            throws SignatureException {
        LOGGER.debug("RSA Signature: sign update");
        md.update(b, off, len);
        digestReset = false;
    }

    @Override
    protected void engineUpdate(ByteBuffer b) {
        LOGGER.debug("RSA Signature: sign update");
        md.update(b);
        digestReset = false;
    }

    /**
     * Runs only after engineInitSign, because java.security.Signature checks that state before
     * calling here. The service gets the finished digest, hashAlg from digestAlgorithm, the
     * private key's descriptor and the mode from getSignatureMode, and its signature bytes are
     * returned as they come.
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        LOGGER.debug("RSA Signature: sign final");
        byte[] digest = getDigestValue();
        SignResponse signResponse = SdkmsSignatureService.signDigest(digest, digestAlgorithm.getValue(), privateKey.getKeyDescriptor(), getSignatureMode());
        return signResponse.getSignature();
    }

    /**
     * Same flow as engineSign but with the public key's descriptor; the answer is the service's
     * result flag, not a local comparison.
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes)
            throws SignatureException {
        LOGGER.debug("RSA Signature: verify final");
        byte[] digest = getDigestValue();
        VerifyResponse verifyResponse = SdkmsSignatureService.verifyDigest(sigBytes, digest, digestAlgorithm.getValue(), publicKey.getKeyDescriptor(), getSignatureMode());
        return verifyResponse.getResult();
    }

    /**
     * Built fresh on each call, so a setParameter made between update and sign still takes effect.
     * For example, SHA384withRSAandMGF1 yields PSS with MGF1 over SHA-384, while
     * SHA384withRSAandPKCSV15 has a null pssDigestAlgorithm and yields the PKCS#1 v1.5 marker, an
     * empty object. No salt length is put into the PSS mode.
     */
    private SignatureMode getSignatureMode() {
        SignatureMode signatureMode = new SignatureMode();
        if(pssDigestAlgorithm == null) {
            signatureMode.setPkCS1V15(new Object());
            return signatureMode;
        }
        signatureMode.setPSS(new RsaSignaturePaddingPSS().mgf(new Mgf().mgf1(new MgfMgf1().hash(pssDigestAlgorithm.getValue()))));
        return signatureMode;
    }

    @Deprecated
    @Override
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        LOGGER.logAndRaiseProviderException("method setParameter() not supported", null);
    }

    @Deprecated
    @Override
    protected Object engineGetParameter(String param)
            throws InvalidParameterException {
        LOGGER.logAndRaiseProviderException("method getParameter() not supported", null);
        return null;
    }

    /**
     * No parameters are exposed, even after PSS settings were applied through engineSetParameter.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * Only PSSParameterSpec is accepted, and of it only the message digest and the MGF1 digest are
     * read; salt length and trailer field are not used. Any other spec, null included, gets
     * InvalidAlgorithmParameterException.
     */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec parameterSpec)
            throws InvalidAlgorithmParameterException {

        if (parameterSpec instanceof PSSParameterSpec) {

            PSSParameterSpec pssParameterSpec = (PSSParameterSpec) parameterSpec;
            // An unknown digest name keeps the current digestAlgorithm. A known one also replaces
            // the local digest, so the hash sent is computed with the algorithm named with it.
            if (DigestAlgorithms.getByKey(pssParameterSpec.getDigestAlgorithm()) != null) {
                this.digestAlgorithm = DigestAlgorithms.getByKey(pssParameterSpec.getDigestAlgorithm());
                try {
                    md = MessageDigest.getInstance(digestAlgorithm.getKey(), Configuration.getInstance().getProviderName());
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    throw new InvalidAlgorithmParameterException(e);
                }
                // The new md starts empty, so bytes passed to update before this call are dropped;
                // set parameters before feeding data.
                digestReset = true;
            }
            // Given MGF parameters replace pssDigestAlgorithm, which also turns a PKCS#1 v1.5
            // instance into PSS; they must be an MGF1ParameterSpec for the cast.
            if (pssParameterSpec.getMGFParameters() != null) {
                MGF1ParameterSpec mgf1ParameterSpec = (MGF1ParameterSpec)pssParameterSpec.getMGFParameters();
                this.pssDigestAlgorithm = DigestAlgorithms.getByKey(mgf1ParameterSpec.getDigestAlgorithm());
            }
        } else {
            throw new InvalidAlgorithmParameterException();
        }
    }

    /**
     * Each MGF1 variant uses the same hash for the message digest and for MGF1, so it signs with
     * PSS from construction.
     */
    public static final class SHA1withRSAandMGF1 extends RSASignature {
        public SHA1withRSAandMGF1() {
            super("SHA1");
            setPssDigestAlgorithm("SHA1");
            LOGGER.debug("RSASignature: being initialized for SHA1withRSAandMGF1");
        }
    }

    public static final class SHA256withRSAandMGF1 extends RSASignature {
        public SHA256withRSAandMGF1() {
            super("SHA-256");
            setPssDigestAlgorithm("SHA-256");
            LOGGER.debug("RSASignature: being initialized for SHA256withRSAandMGF1");
        }
    }

    public static final class SHA384withRSAandMGF1 extends RSASignature {
        public SHA384withRSAandMGF1() {
            super("SHA-384");
            setPssDigestAlgorithm("SHA-384");
            LOGGER.debug("RSASignature: being initialized for SHA384withRSAandMGF1");
        }
    }

    public static final class SHA512withRSAandMGF1 extends RSASignature {
        public SHA512withRSAandMGF1() {
            super("SHA-512");
            setPssDigestAlgorithm("SHA-512");
            LOGGER.debug("RSASignature: being initialized for SHA512withRSAandMGF1");
        }
    }

    /**
     * SHA1 with RSA PKCS#1 v1.5 signature implementation.
     */
    public static final class SHA1withRSAandPKCSV15 extends RSASignature {
        public SHA1withRSAandPKCSV15() {
            super("SHA1");
            LOGGER.debug("RSASignature: being initialized for SHA1withRSAandPKCSV1_5");
        }
    }

    /**
     * The PKCS#1 v1.5 variants never set pssDigestAlgorithm, so getSignatureMode picks PKCS#1 v1.5
     * unless a PSSParameterSpec with MGF parameters is set later.
     */
    public static final class SHA256withRSAandPKCSV15 extends RSASignature {
        public SHA256withRSAandPKCSV15() {
            super("SHA-256");
            LOGGER.debug("RSASignature: being initialized for SHA256withRSAandPKCSV1_5");
        }
    }

    public static final class SHA384withRSAandPKCSV15 extends RSASignature {
        public SHA384withRSAandPKCSV15() {
            super("SHA-384");
            LOGGER.debug("RSASignature: being initialized for SHA384withRSAandPKCSV1_5");
        }
    }

    public static final class SHA512withRSAandPKCSV15 extends RSASignature {
        public SHA512withRSAandPKCSV15() {
            super("SHA-512");
            LOGGER.debug("RSASignature: being initialized for SHA512withRSAandPKCSV1_5");
        }
    }
}
