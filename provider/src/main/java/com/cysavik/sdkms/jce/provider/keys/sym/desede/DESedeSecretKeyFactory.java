/*
 * Imports triple-DES key material into the key management service and converts keys between forms.
 * engineGenerateSecret unwraps an optional SecurityObjectKeySpec for its operations, takes raw
 * bytes from a DESedeKeySpec or SecretKeySpec, and imports them through SdkmsDesede without an
 * alias. engineTranslateKey keeps SdkmsDESedeKey instances and re-imports other DESede RAW keys by
 * way of engineGetKeySpec.
 */
package com.cysavik.sdkms.jce.provider.keys.sym.desede;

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
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.LoggerFactory;

public final class DESedeSecretKeyFactory extends SecretKeyFactorySpi {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(
        LoggerFactory.getLogger(DESedeSecretKeyFactory.class));

    /**
     * Set from a SecurityObjectKeySpec for that call alone; a plain spec imports with none.
     */
    private List<KeyOperations> allowedKeyOperations;

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        LOGGER.debug("DESede KeyFactory: import using keyspec");

        byte[] material = null;

        KeyObject keyObject = null;

        // Cleared first, so a plain spec after a wrapped one imports with no operations.
        this.allowedKeyOperations = null;
        if (keySpec instanceof SecurityObjectKeySpec) {
            
            this.allowedKeyOperations = ((SecurityObjectKeySpec)keySpec).getAllowedKeyOperations();
            
            // Only the inner spec is examined for material after unwrapping; any alias in the
            // wrapper is not read.
            keySpec = ((SecurityObjectKeySpec) keySpec).getKeySpec();
        }

        if (keySpec instanceof DESedeKeySpec) {
            material = ((DESedeKeySpec) keySpec).getKey();
        }
        // The two spec classes are unrelated, so at most one of these branches assigns material.
        if (keySpec instanceof SecretKeySpec) {
            material = ((SecretKeySpec) keySpec).getEncoded();
        }

        // Covers a null spec, an unsupported spec type, and a wrapper holding neither supported
        // type.
        if (material == null) {
            throw new InvalidKeySpecException("Key material not found. Cannot import DES3 key.");
        }

        // The triple-DES size constant is sent regardless of how many bytes were supplied.
        keyObject = SdkmsDesede.importKeyForDesedeOperation(ProviderConstants.DES3_KEYSIZE, this.allowedKeyOperations, material);
        return new SdkmsDESedeKey(keyObject);
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        LOGGER.debug("DESede KeyFactory: get keyspec");
        try {
            // DESedeKeySpec needs at least 24 bytes; a shorter encoding raises
            // InvalidKeyException, which is reported as a wrong size.
            if (DESedeKeySpec.class.isAssignableFrom(keySpec)) {
                return new DESedeKeySpec(key.getEncoded());
            } else {
                throw new InvalidKeySpecException("Inappropriate key specification");
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException("Secret key has wrong size");
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        LOGGER.debug("DESede KeyFactory: translate key");
        try {
            if(key != null && key.getAlgorithm().equalsIgnoreCase("DESede")
                && key.getFormat().equalsIgnoreCase("RAW")) {
                if(key instanceof SdkmsDESedeKey) {
                    return key;
                } else {
                    // The re-import goes through a plain DESedeKeySpec, so the resulting service
                    // key has no allowed operations.
                    KeySpec keySpec = engineGetKeySpec(key, DESedeKeySpec.class);
                    return engineGenerateSecret(keySpec);
                }
            } else {
                // Not caught by the handler below, so the caller receives this InvalidKeyException
                // directly.
                throw new InvalidKeyException("Inappropriate key format/algorithm");
            }
        } catch (InvalidKeySpecException e) {
            // Only spec failures reach this handler, and the original message is passed on. null
            // is returned only if the logger does not throw.
            LOGGER.logAndRaiseProviderException(e.getMessage(), e);
            return null;
        }
    }
}
