/*
 * Imports caller-supplied DES key material into the key management service and converts keys
 * between forms. engineGenerateSecret unwraps an optional SecurityObjectKeySpec for operations and
 * alias, reads the raw bytes from a DESKeySpec or SecretKeySpec, and imports them through
 * SdkmsDes. engineTranslateKey returns SdkmsDESKey instances unchanged; for other DES RAW keys it
 * extracts a DESKeySpec through engineGetKeySpec and imports it through engineGenerateSecret.
 */
package com.cysavik.sdkms.jce.provider.keys.sym.des;

import com.cysavik.sdkms.jce.provider.constants.ProviderConstants;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectKeySpec;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.LoggerFactory;

public final class DESSecretKeyFactory extends SecretKeyFactorySpi {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(
            LoggerFactory.getLogger(DESSecretKeyFactory.class));

    /**
     * Set from a SecurityObjectKeySpec for that call alone; a plain spec imports with none.
     */
    private List<KeyOperations> allowedKeyOperations;
    /**
     * Follows the same per-call rule as allowedKeyOperations; when null or empty, no name is put
     * on the import request.
     */
    private String alias;

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        LOGGER.debug("DESSecretKeyFactory: import using keyspec");

        byte[] material = null;

        // Reset on every call, so a plain spec never reuses the operations or alias from an
        // earlier wrapped spec.
        this.allowedKeyOperations = null;
        this.alias = null;
        if (keySpec instanceof SecurityObjectKeySpec) {
            this.allowedKeyOperations = ((SecurityObjectKeySpec)keySpec).getAllowedKeyOperations();
            this.alias = ((SecurityObjectKeySpec)keySpec).getAlias();
            // From here on, only the wrapped inner spec is inspected for key material.
            keySpec = ((SecurityObjectKeySpec)keySpec).getKeySpec();
        }

        // DESKeySpec and SecretKeySpec are unrelated classes, so at most one of these two branches
        // sets material.
        if (keySpec instanceof DESKeySpec) {
            material = ((DESKeySpec) keySpec).getKey();
        }
        if (keySpec instanceof SecretKeySpec) {
            material = ((SecretKeySpec) keySpec).getEncoded();
        }

        // Reached for any other spec type, a null spec, or a wrapper whose inner spec is neither
        // type.
        if (material == null) {
            throw new InvalidKeySpecException("Key material not found. Cannot import DES key.");
        }

        // The size sent is always the DES constant, whatever the length of the supplied bytes.
        KeyObject keyObject = SdkmsDes.importKeyForDesOperation(ProviderConstants.DES_KEYSIZE, allowedKeyOperations, material, alias);
        return new SdkmsDESKey(keyObject);
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        LOGGER.debug("DESSecretKeyFactory: get keyspec");
        try {
            // Only DESKeySpec or its subclasses are served. The DESKeySpec constructor rejects
            // encodings shorter than 8 bytes with InvalidKeyException, and that is reported here
            // as a size error.
            if (DESKeySpec.class.isAssignableFrom(keySpec)) {
                return new DESKeySpec(key.getEncoded());
            } else {
                throw new InvalidKeySpecException("Inappropriate key specification");
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException("Secret key has wrong size");
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        LOGGER.debug("DESSecretKeyFactory: translate key");
        try {
            // Both the algorithm and the format checks ignore case; a null key fails here and gets
            // the InvalidKeyException below.
            if (key != null && key.getAlgorithm().equalsIgnoreCase("DES")
                    && key.getFormat().equalsIgnoreCase("RAW")) {
                if (key instanceof SdkmsDESKey) {
                    return key;
                } else {
                    // The key is re-imported from a plain DESKeySpec, so the new service key
                    // carries no allowed operations and no alias.
                    KeySpec keySpec = engineGetKeySpec(key, DESKeySpec.class);
                    return engineGenerateSecret(keySpec);
                }
            } else {
                // This exception is not caught below and goes straight to the caller.
                throw new InvalidKeyException("Inappropriate key format/algorithm");
            }
        } catch (InvalidKeySpecException e) {
            // Only spec failures from the re-import path reach the logger; null is returned if it
            // does not throw.
            LOGGER.logAndRaiseProviderException("Failed to translate key", e);
            return null;
        }
    }
}
