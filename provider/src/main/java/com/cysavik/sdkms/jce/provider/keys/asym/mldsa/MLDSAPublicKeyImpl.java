/*
 * Represents an ML-DSA public key as an X509Key built from the public key bytes carried in a
 * KeyObject. The constructor stores those bytes and decodes them into the inherited X509Key
 * fields. getParams maps the KeyObject's parameter set to a NamedParameterSpec.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.mldsa;

import com.cysavik.sdkms.jce.provider.keys.SdkmsKey;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.MlDsaOptions;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import java.security.InvalidKeyException;
import java.security.spec.NamedParameterSpec;

import org.slf4j.LoggerFactory;

import sun.security.x509.X509Key;

public class MLDSAPublicKeyImpl extends X509Key implements SdkmsKey {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(MLDSAPublicKeyImpl.class));
    private SobjectDescriptor        descriptor;
    private MlDsaOptions             mlDsaOptions;
    private byte[]                   encoded;

    @Override
    public String getAlgorithm() {
        return "ML-DSA";
    }

    public NamedParameterSpec getParams() {
        return SdkmsMldsa.getParameterSet(mlDsaOptions.getParamSet());
    }

    public MLDSAPublicKeyImpl(KeyObject keyObject) {
        LOGGER.debug("MLDSAPublicKeyImpl initialized using keyObject");
        this.descriptor = SdkmsKeyService.getKeyDescriptor(keyObject);
        this.mlDsaOptions = keyObject.getMldsa();
        // Kept as the exact bytes received; getEncoded returns these rather than a re-encoding.
        this.encoded = keyObject.getPubKey();
        try {
            // decode fills the inherited algorithm and key fields; malformed bytes are reported
            // through the logger with the cause.
            decode(keyObject.getPubKey());
        } catch (InvalidKeyException invalidKeyException) {
            LOGGER.logAndRaiseProviderException("Unable to decode ML-DSA public key", invalidKeyException);
        }
    }

    @Override
    public SobjectDescriptor getKeyDescriptor() {
        return descriptor;
    }

    @Override
    public byte[] getEncoded() {
        // A copy is returned so callers cannot change the stored encoding.
        return encoded.clone();
    }
}
