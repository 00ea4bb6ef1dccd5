/*
 * Represents an ML-DSA private key held by the key service as a PKCS8Key. Export permission is
 * read once from the KeyObject's operations. Only exportable keys fetch their PKCS#8 bytes, which
 * are then parsed into the inherited algorithm id and key fields. Non-exportable keys keep no
 * material: after logging, getEncoded returns null and toString returns an empty string.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.mldsa;

import com.cysavik.sdkms.jce.provider.keys.SdkmsKey;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.jce.provider.util.ProviderUtil;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.MlDsaOptions;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import java.io.IOException;
import java.security.spec.NamedParameterSpec;

import org.slf4j.LoggerFactory;

import sun.security.pkcs.PKCS8Key;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

public class MLDSAPrivateKeyImpl extends PKCS8Key implements SdkmsKey {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(MLDSAPrivateKeyImpl.class));
    private SobjectDescriptor        descriptor;
    private MlDsaOptions             mlDsaOptions;
    /**
     * True only when the key's operations list exists and contains EXPORT.
     */
    private Boolean                  isExportable;
    /**
     * Cache for the fetched encoding, filled on the first getEncoded call of an exportable key.
     */
    private byte[]                   encoded;

    @Override
    public String getAlgorithm() {
        return "ML-DSA";
    }

    public NamedParameterSpec getParams() {
        return SdkmsMldsa.getParameterSet(mlDsaOptions.getParamSet());
    }

    @Override
    public byte[] getEncoded() {
        // The service is asked at most once; later calls return the cached array.
        if (isExportable) {
            if (encoded == null) {
                encoded = SdkmsKeyService.getKeyValue(descriptor);
            }
        } else {
            LOGGER.info("Trying to get key material of a non exportable key: "
                    + ProviderUtil.toStringSobjectDescriptor(descriptor));
        }
        return encoded;
    }

    public MLDSAPrivateKeyImpl(KeyObject keyObject) {
        // descriptor and isExportable are assigned before getEncoded runs below, since getEncoded
        // reads both.
        this.descriptor = SdkmsKeyService.getKeyDescriptor(keyObject);
        this.mlDsaOptions = keyObject.getMldsa();
        this.isExportable = keyObject.getKeyOps() != null && keyObject.getKeyOps().contains(KeyOperations.EXPORT);
        if (isExportable) {
            try {
                // decode from PKCS8: version, algorithm, private key (JDK 17 has no decode(byte[]))
                DerValue[] pkcs8 = new DerInputStream(getEncoded()).getSequence(3);
                algid = AlgorithmId.parse(pkcs8[1]);
                key = pkcs8[2].getOctetString();
                // Cloned so the inherited encodedKey field does not share the cached array.
                encodedKey = getEncoded().clone();
            } catch (IOException ioException) {
                LOGGER.logAndRaiseProviderException("Unable to decode ML-DSA private key", ioException);
            }
        }
    }

    @Override
    public SobjectDescriptor getKeyDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        if (!isExportable) {
            LOGGER.info("Trying to get key material of a non exportable key: "
                    + ProviderUtil.toStringSobjectDescriptor(descriptor));
            return "";
        }
        return super.toString();
    }
}
