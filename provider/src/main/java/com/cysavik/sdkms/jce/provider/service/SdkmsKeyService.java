package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.jce.provider.util.ProviderUtil;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.api.SecurityObjectsApi;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.LoggerFactory;

/**
 * Looks up the security objects behind the provider's keys.
 */
public class SdkmsKeyService {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(SdkmsKeyService.class));

    /** A descriptor that addresses the object by its kid, or its transient key if it has no kid. */
    public static SobjectDescriptor getKeyDescriptor(KeyObject keyObject) {
        return new SobjectDescriptor().kid(keyObject.getKid()).transientKey(keyObject.getTransientKey());
    }

    /** The object's description, without its value. */
    public static KeyObject getKeyObject(final SobjectDescriptor descriptor) {
        try {
            return (KeyObject) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
                public Object execute() throws ApiException {
                    return new SecurityObjectsApi(ApiClientSetup.getInstance().getApiClient()).getSecurityObject(descriptor);
                }

                public String getDescription() {
                    return "Get security object";
                }
            });
        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("Failed to get security object " + ProviderUtil.toStringSobjectDescriptor(descriptor), e);
            return null;
        }
    }

    /** The object's value; the service refuses it unless the key allows EXPORT. */
    public static byte[] getKeyValue(final SobjectDescriptor descriptor) {
        try {
            return ((KeyObject) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
                public Object execute() throws ApiException {
                    return new SecurityObjectsApi(ApiClientSetup.getInstance().getApiClient()).getSecurityObjectValue(descriptor);
                }

                public String getDescription() {
                    return "Export security object";
                }
            })).getValue();
        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("Failed to export security object " + ProviderUtil.toStringSobjectDescriptor(descriptor), e);
            return null;
        }
    }

    /** The RSA public key of the object, read from its X.509 public key. */
    public static RSAPublicKey getRSAPublicKey(KeyObject keyObject)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        return (RSAPublicKey) KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new X509EncodedKeySpec(keyObject.getPubKey()));
    }
}
