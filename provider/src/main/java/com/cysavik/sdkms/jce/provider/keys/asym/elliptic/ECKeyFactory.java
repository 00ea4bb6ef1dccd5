/*
 * Turns encoded EC key material into provider key objects and back, acting as the EC KeyFactory
 * service. Public keys arrive as X.509 encodings and private keys as PKCS#8, either bare or
 * wrapped in a SecurityObjectKeySpec that also carries permitted key operations and an alias. The
 * bytes and those two settings go to SdKmsEc.importKeyForEcOperation, and the returned KeyObject
 * is wrapped in ECPublicKeyImpl or ECPrivateKeyImpl. In the other direction, engineGetKeySpec
 * rebuilds a spec from a key's getEncoded bytes. Key translation chains the two: it takes a spec
 * out of the given key, then imports it afresh.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.elliptic;

import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectKeySpec;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.slf4j.LoggerFactory;

public class ECKeyFactory extends KeyFactorySpi {
    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(ECKeyFactory.class));
    /**
     * Settings from the latest SecurityObjectKeySpec. Both generate methods clear them first, so
     * they hold only for the call in progress and stay null for a bare spec.
     */
    private List<KeyOperations> allowedKeyOperations;
    private String               alias;

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        LOGGER.debug("ECKeyFactory: import public key using keyspec");

        if (!(keySpec instanceof X509EncodedKeySpec) && !(keySpec instanceof SecurityObjectKeySpec)) {
            LOGGER.logAndRaiseProviderException("Invalid Spec for generating Public Key. Only X509EncodedKeySpec "
                    + "and SecurityObjectKeySpec are supported.", null);
        }

        // Cleared on every call so that a plain X509EncodedKeySpec never imports with operations
        // or an alias left from an earlier wrapped spec.
        allowedKeyOperations = null;
        alias = null;
        if (keySpec instanceof SecurityObjectKeySpec) {
            allowedKeyOperations = ((SecurityObjectKeySpec) keySpec).getAllowedKeyOperations();
            alias = ((SecurityObjectKeySpec) keySpec).getAlias();
            keySpec = ((SecurityObjectKeySpec) keySpec).getKeySpec();
        }
        // Checked again after unwrapping, because a SecurityObjectKeySpec passes the first test
        // whatever it holds; for instance, one wrapping a PKCS8EncodedKeySpec is rejected here.
        if (!(keySpec instanceof X509EncodedKeySpec)) {
            throw new InvalidKeySpecException("SecurityObjectKeySpec must hold an X509EncodedKeySpec");
        }

        try {
            KeyObject keyObject = SdKmsEc
                    .importKeyForEcOperation(allowedKeyOperations, ((X509EncodedKeySpec) keySpec).getEncoded(), alias);
            return new ECPublicKeyImpl(keyObject);
        } catch (IllegalArgumentException e) {
            LOGGER.logAndRaiseProviderException("Unsupported curve specified in keySpec", e);
            return null;
        }
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        LOGGER.debug("ECKeyFactory: import private key using keyspec");

        // Same two-stage check as the public path, with PKCS8EncodedKeySpec as the only accepted
        // inner spec.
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

        KeyObject keyObject = SdKmsEc
                .importKeyForEcOperation(allowedKeyOperations, ((PKCS8EncodedKeySpec) keySpec).getEncoded(), alias);
        return new ECPrivateKeyImpl(keyObject);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        LOGGER.debug("ECKeyFactory: get keyspec");

        // Only X509EncodedKeySpec is produced for public keys and only PKCS8EncodedKeySpec for
        // private keys, each built from the key's own getEncoded bytes. A key that is neither an
        // ECPublicKey nor an ECPrivateKey yields null.
        if (key instanceof ECPublicKey) {
            if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
            }
            throw new InvalidKeySpecException("KeySpec must be X509EncodedKeySpec for EC public keys");
        } else if (key instanceof ECPrivateKey) {
            if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
            }
            throw new InvalidKeySpecException("KeySpec must be PKCS8EncodedKeySpec for EC private keys");
        }
        return null;
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        LOGGER.debug("ECKeyFactory: translate key");
        if (key == null) {
            throw new InvalidKeyException("Key must not be null");
        }

        // The algorithm name must be exactly "EC"; the comparison is case-sensitive, so "ec" is
        // refused.
        String keyAlg = key.getAlgorithm();
        if (!keyAlg.equals("EC")) {
            throw new InvalidKeyException("Not an EC key: " + keyAlg);
        }

        // Public is tested before private, so a key implementing both interfaces is handled as
        // public.
        if (key instanceof PublicKey) {
            return implTranslatePublicKey((PublicKey) key);
        } else if (key instanceof PrivateKey) {
            return implTranslatePrivateKey((PrivateKey) key);
        }

        throw new InvalidKeyException("Neither a public nor a private key");
    }

    /**
     * Translation re-imports the key: its X.509 encoding becomes a spec, which
     * engineGeneratePublic sends through the import path, giving a new ECPublicKeyImpl. Any other
     * format, including a null one, is refused.
     */
    private PublicKey implTranslatePublicKey(PublicKey key) throws InvalidKeyException {
        if ("X.509".equals(key.getFormat())) {
            try {
                return engineGeneratePublic(engineGetKeySpec(key, X509EncodedKeySpec.class));
            } catch (InvalidKeySpecException e) {
                LOGGER.logAndRaiseProviderException(e.getMessage(), e);
                return null;
            }
        }
        throw new InvalidKeyException("Public keys must have X.509 encoding");
    }

    /**
     * Same round trip for private keys, keyed on the "PKCS#8" format string; spec errors are
     * passed to the provider logger with the original exception attached.
     */
    private PrivateKey implTranslatePrivateKey(PrivateKey key) throws InvalidKeyException {
        if ("PKCS#8".equals(key.getFormat())) {
            try {
                return engineGeneratePrivate(engineGetKeySpec(key, PKCS8EncodedKeySpec.class));
            } catch (InvalidKeySpecException e) {
                LOGGER.logAndRaiseProviderException(e.getMessage(), e);
                return null;
            }
        }
        throw new InvalidKeyException("Private keys must have PKCS#8 encoding");
    }

    /**
     * Square-bracket groups are removed first, then parenthesised groups, then any leftover
     * whitespace; for example, "secp256r1 (NIST P-256)" becomes "secp256r1".
     */
    private String parseCurveNameForSdkms(String curvename) { // remove whitespaces, brackets and the contents in them
        curvename = curvename.replaceAll("\\s*\\[[^\\)]*\\]\\s*", "");
        curvename = curvename.replaceAll("\\s*\\([^\\)]*\\)\\s*", "");
        curvename = curvename.replaceAll("\\s+", "");
        return curvename;
    }
}
