/*
 * Creates DES keys through the key management service instead of deriving them locally. An
 * engineInit call with a SecurityObjectParameterSpec records the allowed key operations and the
 * transient flag. engineGenerateKey then registers those operations with the shared Configuration,
 * passes them to SdkmsDes and wraps the returned KeyObject in an SdkmsDESKey. Without a parameter
 * init, generation uses null operations and a transient key.
 */
package com.cysavik.sdkms.jce.provider.keys.sym.des;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.constants.ProviderConstants;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectParameterSpec;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.slf4j.LoggerFactory;

public final class DESKeyGenerator extends KeyGeneratorSpi {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(
            LoggerFactory.getLogger(DESKeyGenerator.class));
            
    /**
     * Stays null until a SecurityObjectParameterSpec init; a null list is then handed to both
     * Configuration and SdkmsDes.
     */
    private List<KeyOperations> allowedKeyOperation; 

    /**
     * Keys are transient unless a SecurityObjectParameterSpec sets this to false.
     */
    private boolean isTransientKey = true;
    
    @Override
    protected void engineInit(SecureRandom random) {
        // SecureRandom parameter is ignored as of now
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        LOGGER.debug("DES Key generator: init with params");
        // Any other spec, null included, returns without error and keeps the settings from an
        // earlier init.
        if (!(params instanceof SecurityObjectParameterSpec)) {
            return;
        }
        this.allowedKeyOperation = ((SecurityObjectParameterSpec)params).getAllowedKeyOperations();
        this.isTransientKey = ((SecurityObjectParameterSpec) params).getIsTransientKey();
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        LOGGER.debug("DES Key generator: init with keysize "+ keysize);
        // Only validates the size and stores nothing, because engineGenerateKey always requests
        // ProviderConstants.DES_KEYSIZE.
        if (keysize != ProviderConstants.DES_KEYSIZE) {
            LOGGER.logAndRaiseProviderException("Wrong key size: must be equal to 56", null);
        }
    }

    @Override
    protected SecretKey engineGenerateKey() {
        LOGGER.debug("DES Key generator: generate");
        // Happens on every generate, before the service call, with the same list the request
        // receives.
        Configuration.getInstance().addKeyOpsOverride(this.allowedKeyOperation);
        KeyObject keyObject = SdkmsDes.generateKeyForDesOperation(ProviderConstants.DES_KEYSIZE, this.allowedKeyOperation, this.isTransientKey);
        return new SdkmsDESKey(keyObject);
    }
}
