/*
 * Creates ML-DSA key pairs through the key service, using a parameter set picked either by a named
 * spec or by the chosen nested class. initialize may unwrap a SecurityObjectParameterSpec for
 * permitted operations and a transient flag, then sets mlDsaOptions. generateKeyPair passes the
 * options, operations and flag to SdkmsMldsa.generateKeyPair and builds both halves from the
 * single returned KeyObject. The nested classes preset their set in the constructor, so they can
 * generate without initialize, and a later named spec replaces that preset. Key sizes are refused.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.mldsa;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.spec.SecurityObjectParameterSpec;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.MlDsaOptions;
import com.cysavik.sdkms.v1.model.MlDsaParamSet;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * MLDSAKeyPairGenerator:
 * 1. The MLDSAKeyPairGenerator can be initialised with a value of type NamedParameterSpec to determine the mldsa parameter set.
 * The various parameter sets of ML-DSA are: "ML-DSA-44", "ML-DSA-65" and "ML-DSA-87".
 * 2. The MLDSA alternate classes: MLDSA44, MLDSA65 and MLDSA87 default to their respective param sets
 */
public class MLDSAKeyPairGenerator extends KeyPairGeneratorSpi {

    private static final SDKMSLogger   LOGGER = new SDKMSLogger(LoggerFactory.getLogger(MLDSAKeyPairGenerator.class));
    /**
     * Shared with the nested classes, which fill it at construction; in the base class it stays
     * null until initialize runs.
     */
    protected MlDsaOptions             mlDsaOptions;
    /**
     * Both fields stay at their defaults, null and false, unless initialize receives a
     * SecurityObjectParameterSpec.
     */
    private List<KeyOperations>        allowedKeyOperations;
    private boolean                    isTransientKey;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        LOGGER.debug("MLDSAKeyPairGenerator: init using params");
        // The wrapper's operations and transient flag are stored before the inner spec is checked,
        // so they remain even if that spec is then rejected.
        if (params instanceof SecurityObjectParameterSpec) {
            allowedKeyOperations = ((SecurityObjectParameterSpec) params).getAllowedKeyOperations();
            isTransientKey = ((SecurityObjectParameterSpec) params).getIsTransientKey();
            params = ((SecurityObjectParameterSpec) params).getParamSpec();
        }

        // A null spec keeps the set chosen so far: a subclass's own, else ML-DSA-65.
        if (mlDsaOptions == null) {
            mlDsaOptions = new MlDsaOptions();
            mlDsaOptions.setParamSet(MlDsaParamSet.MLDSA65);
        }

        if (params == null) {
            return;
        } else if (params instanceof NamedParameterSpec) {
            String name = ((NamedParameterSpec) params).getName();
            // Matching ignores case, so "ml-dsa-87" selects MLDSA87, while "ML-DSA" without a
            // level falls to the default branch and throws.
            switch (name.toUpperCase()) {
                case "ML-DSA-44":
                    mlDsaOptions.setParamSet(MlDsaParamSet.MLDSA44);
                    return;
                case "ML-DSA-65":
                    mlDsaOptions.setParamSet(MlDsaParamSet.MLDSA65);
                    return;
                case "ML-DSA-87":
                    mlDsaOptions.setParamSet(MlDsaParamSet.MLDSA87);
                    return;
                default:
                    throw new InvalidAlgorithmParameterException("invalid mldsa param spec name: " + name);
            }
        } else {
            throw new InvalidAlgorithmParameterException(
                    "Params must be instance of NamedParameterSpec or SecurityObjectParameterSpec");
        }
    }

    @Override
    public void initialize(int keySize, SecureRandom secureRandom) {
        LOGGER.debug("MLDSAKeyPairGenerator: init using keysize " + keySize);
        LOGGER.error("init using keysize is not supported, use parameter spec instead.");
        throw new InvalidParameterException("keysize is not supported");
    }

    @Override
    public KeyPair generateKeyPair() {
        LOGGER.debug("MLDSAKeyPairGenerator: generate");
        // The operation override is registered before generation, using whatever list initialize
        // stored, which may be null.
        Configuration.getInstance().addKeyOpsOverride(allowedKeyOperations);
        KeyObject keyObject = SdkmsMldsa.generateKeyPair(mlDsaOptions, allowedKeyOperations, isTransientKey);
        // Both keys wrap the same KeyObject, so they share its descriptor and parameter set.
        PublicKey pubKey = new MLDSAPublicKeyImpl(keyObject);
        PrivateKey privKey = new MLDSAPrivateKeyImpl(keyObject);
        return new KeyPair(pubKey, privKey);
    }

    /**
     * Preselects ML-DSA-44 for use when generateKeyPair runs without initialize. A later
     * initialize call with a named spec replaces it.
     */
    public static class MLDSA44 extends MLDSAKeyPairGenerator {

        public MLDSA44() {
            super();
            mlDsaOptions = new MlDsaOptions();
            mlDsaOptions.setParamSet(MlDsaParamSet.MLDSA44);
        }
    }

    /**
     * Presets the same set the base class falls back to inside initialize, but this one is
     * available without calling initialize.
     */
    public static class MLDSA65 extends MLDSAKeyPairGenerator {

        public MLDSA65() {
            super();
            mlDsaOptions = new MlDsaOptions();
            mlDsaOptions.setParamSet(MlDsaParamSet.MLDSA65);
        }
    }

    public static class MLDSA87 extends MLDSAKeyPairGenerator {

        public MLDSA87() {
            super();
            mlDsaOptions = new MlDsaOptions();
            mlDsaOptions.setParamSet(MlDsaParamSet.MLDSA87);
        }
    }
}
