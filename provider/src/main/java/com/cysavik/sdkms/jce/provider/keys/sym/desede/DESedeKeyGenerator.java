/*
 * Creates triple-DES keys through the key management service instead of locally. A
 * SecurityObjectParameterSpec init sets the allowed key operations and the transient flag.
 * engineGenerateKey registers those operations with the shared Configuration, asks SdkmsDesede for
 * a key of ProviderConstants.DES3_KEYSIZE and wraps the result in an SdkmsDESedeKey. Without a
 * parameter init, operations are null and the key is transient.
 */
package com.cysavik.sdkms.jce.provider.keys.sym.desede;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.constants.ProviderConstants;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectParameterSpec;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.slf4j.LoggerFactory;

public final class DESedeKeyGenerator extends KeyGeneratorSpi {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(
        LoggerFactory.getLogger(DESedeKeyGenerator.class));

    /**
     * Null until a SecurityObjectParameterSpec init; passed unchanged to Configuration and to the
     * service request.
     */
    private List<KeyOperations> allowedKeyOperation; 

    /**
     * Keys are transient by default; only a SecurityObjectParameterSpec can turn this off.
     */
    private boolean isTransientKey = true;
    
    @Override
    protected void engineInit(SecureRandom random) {
        // SecureRandom parameter is ignored as of now
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        LOGGER.debug("DESedeKeyGenerator: init with params");
        // A null or foreign spec is ignored silently, and earlier settings stay in place.
        if (!(params instanceof SecurityObjectParameterSpec)) {
            return;
        }
        this.allowedKeyOperation = ((SecurityObjectParameterSpec) params).getAllowedKeyOperations();
        this.isTransientKey = ((SecurityObjectParameterSpec) params).getIsTransientKey();
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        LOGGER.debug("DESedeKeyGenerator: init with keysize "+ keysize);
        // Unlike the DES generator, this throws InvalidParameterException itself. An accepted size
        // is not stored, because generation always uses DES3_KEYSIZE.
        if (keysize != ProviderConstants.DES3_KEYSIZE) {
            throw new InvalidParameterException("Wrong key size: must be equal to 168");
        }
    }

    @Override
    protected SecretKey engineGenerateKey() {
        LOGGER.debug("DESedeKeyGenerator: generate");
        // Runs on every generate, before the service request, with the same operations list.
        Configuration.getInstance().addKeyOpsOverride(this.allowedKeyOperation);
        KeyObject keyObject = SdkmsDesede.generateKeyForDesedeOperation(ProviderConstants.DES3_KEYSIZE, this.allowedKeyOperation, this.isTransientKey);
        return new SdkmsDESedeKey(keyObject);
    }
}
