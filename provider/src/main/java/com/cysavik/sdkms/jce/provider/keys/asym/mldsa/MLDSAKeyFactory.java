/*
 * Converts ML-DSA keys between encoded specs and provider key objects, with an optional lock to
 * one parameter set. The base class accepts any set, while the nested MLDSA44, MLDSA65 and MLDSA87
 * overwrite alg after the base constructor runs; isValidAlg then rejects imported keys whose
 * parameter-set name differs. Generation unwraps an optional SecurityObjectKeySpec for permitted
 * operations and alias, sends the X.509 or PKCS#8 bytes to SdkmsMldsa.importKey, wraps the
 * KeyObject, and only then checks the set. engineGetKeySpec and the translate methods reuse that
 * path, so translating a key imports it again.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.mldsa;

import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectKeySpec;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.slf4j.LoggerFactory;

//@formatter:off
/*
 * MLDSAKeyFactory: The empty constructor initialises to the ML-DSA key factory which can be used to work with
 * any type of ML-DSA key, else one of the subclasses restricted to a single ML-DSA algorithm name can be used.
 * - MLDSA44: Works only with keys of type MLDSA44
 * - MLDSA65: Works only with keys of type MLDSA65
 * - MLDSA87: Works only with keys of type MLDSA87
 */
//@formatter:on
public class MLDSAKeyFactory extends KeyFactorySpi {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(MLDSAKeyFactory.class));

    /**
     * Per-call import settings from a SecurityObjectKeySpec, reset to null at the start of each
     * generate call.
     */
    private List<KeyOperations>      allowedKeyOperations;

    private String                   alias;
    /**
     * Either "ML-DSA" for the unrestricted factory or one exact parameter-set name. It is
     * protected so the nested subclasses can set it in their constructors.
     */
    protected String                 alg;

    public MLDSAKeyFactory() {
        super();
        LOGGER.debug("Initializing MLDSAKeyFactory");
        alg = "ML-DSA";
    }

    /**
     * The field, not the argument, decides whether the factory is unrestricted. Example: an
     * MLDSA44 factory given a key whose params name is "ML-DSA-65" gets false, while the base
     * factory gets true for any name.
     */
    private boolean isValidAlg(String alg) {
        return this.alg.equals("ML-DSA") || this.alg.equals(alg);
    }

    /**
     * super() first stores "ML-DSA", so the assignment after it is what limits this factory.
     * MLDSA65 and MLDSA87 follow the same pattern.
     */
    public static class MLDSA44 extends MLDSAKeyFactory {

        public MLDSA44() {
            super();
            alg = "ML-DSA-44";
            LOGGER.debug("MLDSAKeyFactory: being initialized for " + alg);
        }
    }

    public static class MLDSA65 extends MLDSAKeyFactory {

        public MLDSA65() {
            super();
            alg = "ML-DSA-65";
            LOGGER.debug("MLDSAKeyFactory: being initialized for " + alg);
        }
    }

    public static class MLDSA87 extends MLDSAKeyFactory {

        public MLDSA87() {
            super();
            alg = "ML-DSA-87";
            LOGGER.debug("MLDSAKeyFactory: being initialized for " + alg);
        }
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        LOGGER.debug("MLDSAKeyFactory: import public key using keyspec");

        if (!(keySpec instanceof X509EncodedKeySpec) && !(keySpec instanceof SecurityObjectKeySpec)) {
            LOGGER.logAndRaiseProviderException("Invalid Spec for generating Public Key. Only X509EncodedKeySpec "
                    + "and SecurityObjectKeySpec are supported.", null);
        }

        // Cleared on each call so a bare X509EncodedKeySpec imports without settings left over
        // from a previous wrapped spec.
        allowedKeyOperations = null;
        alias = null;
        if (keySpec instanceof SecurityObjectKeySpec) {
            allowedKeyOperations = ((SecurityObjectKeySpec) keySpec).getAllowedKeyOperations();
            alias = ((SecurityObjectKeySpec) keySpec).getAlias();
            keySpec = ((SecurityObjectKeySpec) keySpec).getKeySpec();
        }
        // Re-checked after unwrapping, since any SecurityObjectKeySpec passes the first test
        // whatever spec it carries.
        if (!(keySpec instanceof X509EncodedKeySpec)) {
            throw new InvalidKeySpecException("SecurityObjectKeySpec must hold an X509EncodedKeySpec");
        }

        try {
            KeyObject keyObject = SdkmsMldsa
                    .importKey(allowedKeyOperations, ((X509EncodedKeySpec) keySpec).getEncoded(), alias);
            MLDSAPublicKeyImpl key = new MLDSAPublicKeyImpl(keyObject);
            // The parameter set is only known once the key object exists, so a mismatch is found
            // after the import call has run. The InvalidKeySpecException thrown here has no
            // message and passes by the IllegalArgumentException handler below.
            if (!isValidAlg(key.getParams().getName())) {
                throw new InvalidKeySpecException();
            }
            return key;
        } catch (IllegalArgumentException e) {
            LOGGER.logAndRaiseProviderException("Unsupported keySpec", e);
            return null;
        }
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        LOGGER.debug("MLDSAKeyFactory: import private key using keyspec");

        if (!(keySpec instanceof PKCS8EncodedKeySpec) && !(keySpec instanceof SecurityObjectKeySpec)) {
            LOGGER.logAndRaiseProviderException("Invalid Spec for generating Private Key. Only PKCS8EncodedKeySpec "
                    + "and SecurityObjectKeySpec are supported.", null);
        }

        allowedKeyOperations = null;
        alias = null;
        if (keySpec instanceof SecurityObjectKeySpec) {
            allowedKeyOperations = ((SecurityObjectKeySpec) keySpec).getAllowedKeyOperations();
            alias = ((SecurityObjectKeySpec) keySpec).getAlias();
            keySpec = ((SecurityObjectKeySpec) keySpec).getKeySpec();
        }
        if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
            throw new InvalidKeySpecException("SecurityObjectKeySpec must hold a PKCS8EncodedKeySpec");
        }

        // Same import as the public path, but an IllegalArgumentException from it reaches the
        // caller unchanged.
        KeyObject keyObject = SdkmsMldsa
                .importKey(allowedKeyOperations, ((PKCS8EncodedKeySpec) keySpec).getEncoded(), alias);
        MLDSAPrivateKeyImpl key = new MLDSAPrivateKeyImpl(keyObject);
        // Restricted factories reject private keys of another set the same way, after the key is
        // built.
        if (!isValidAlg(key.getParams().getName())) {
            throw new InvalidKeySpecException();
        }
        return key;
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        LOGGER.debug("MLDSAKeyFactory: get keyspec");

        // Only PublicKey or PrivateKey is tested, so any key of either kind yields a spec of its
        // own getEncoded bytes; any other key gives null.
        if (key instanceof PublicKey) {
            if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
            }
            throw new InvalidKeySpecException("KeySpec must be X509EncodedKeySpec for ML-DSA public keys");
        } else if (key instanceof PrivateKey) {
            if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
            }
            throw new InvalidKeySpecException("KeySpec must be PKCS8EncodedKeySpec for ML-DSA private keys");
        }
        return null;
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        LOGGER.debug("MLDSAKeyFactory: translate key");
        if (key == null) {
            throw new InvalidKeyException("Key must not be null");
        }

        // Only the exact name "ML-DSA" passes, which both key classes in this package report
        // whatever their parameter set.
        String keyAlg = key.getAlgorithm();
        if (!keyAlg.equals("ML-DSA")) {
            throw new InvalidKeyException("Not a ML-DSA key: " + keyAlg);
        }

        // Public wins when a key implements both interfaces.
        if (key instanceof PublicKey) {
            return implTranslatePublicKey((PublicKey) key);
        } else if (key instanceof PrivateKey) {
            return implTranslatePrivateKey((PrivateKey) key);
        }

        throw new InvalidKeyException("Neither a public nor a private key");
    }

    /**
     * Round trip through engineGetKeySpec and engineGeneratePublic, so the result is a newly
     * imported MLDSAPublicKeyImpl and a restricted factory still applies its set check. A spec
     * failure becomes an InvalidKeyException carrying only the message.
     */
    private PublicKey implTranslatePublicKey(PublicKey key) throws InvalidKeyException {
        if ("X.509".equals(key.getFormat())) {
            try {
                return engineGeneratePublic(engineGetKeySpec(key, X509EncodedKeySpec.class));
            } catch (InvalidKeySpecException e) {
                throw new InvalidKeyException(e.getMessage());
            }
        }
        throw new InvalidKeyException("Public keys must have X.509 encoding");
    }

    private PrivateKey implTranslatePrivateKey(PrivateKey key) throws InvalidKeyException {
        // Same round trip for private keys, keyed on the "PKCS#8" format string, with the same
        // message-only rethrow.
        if ("PKCS#8".equals(key.getFormat())) {
            try {
                return engineGeneratePrivate(engineGetKeySpec(key, PKCS8EncodedKeySpec.class));
            } catch (InvalidKeySpecException e) {
                throw new InvalidKeyException(e.getMessage());
            }
        }
        throw new InvalidKeyException("Private keys must have PKCS#8 encoding");
    }
}
