/*
 * Turns JCE algorithm names into server security-object requests and sends generate or import
 * calls through SecurityObjectRequest. getObjectTypeForAlgo supplies the object type that
 * getSObjectRequestForAlgorithm writes into a new request; the two send methods log any
 * ApiException at debug level with the algorithm name and rethrow it to the caller.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.ObjectType;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.util.List;
import java.util.UUID;

import org.slf4j.LoggerFactory;

public class SdkmsCommonService {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(
            LoggerFactory.getLogger(SdkmsCommonService.class));

    /**
     * For a name getObjectTypeForAlgo does not know, the type is null and an empty request with no
     * name or type is returned.
     */
    public static SobjectRequest getSObjectRequestForAlgorithm(Integer keySize, List<KeyOperations> allowedKeyOps, Boolean isTransientKey, String algo) {

        ObjectType objType = getObjectTypeForAlgo(algo);
        SobjectRequest sObjectReq = new SobjectRequest();
        if (objType != null) {
            // Each request gets a fresh random name so repeated calls do not reuse one; callers
            // may overwrite it.
            String securityObjectName = UUID.randomUUID().toString();
            sObjectReq.setName(securityObjectName);
            sObjectReq.setObjType(objType);
            sObjectReq.enabled(true);
            // Set even when null, so symmetric or certificate requests can leave the size empty.
            sObjectReq.setKeySize(keySize);

            // Null key operations or a null transient flag leave those fields as the request's
            // defaults.
            if(allowedKeyOps != null){
                sObjectReq.setKeyOps(allowedKeyOps);
            }

            if(isTransientKey != null){
                sObjectReq.setTransient(isTransientKey);
            }

        }

        return sObjectReq;
    }

    /**
     * Returns the server's new object; a failure is logged and rethrown as the same ApiException.
     */
    public static KeyObject generateKeyForAlgorithm(SobjectRequest sObjectReq, String algo) throws ApiException {
        KeyObject keyObject = null;
        try {
            keyObject = new SecurityObjectRequest().makeGenerate(sObjectReq);
        } catch (ApiException apiException) {
            LOGGER.debug("Error during " + algo + " Key generation : " + apiException, apiException);
            throw apiException;
        }
        return keyObject;
    }

    public static KeyObject importKeyForAlgorithm(SobjectRequest sObjectReq, String algo) throws ApiException {
        KeyObject keyObject = null;
        try {
            keyObject = new SecurityObjectRequest().makeImport(sObjectReq);
        } catch (ApiException apiException) {
            LOGGER.debug("Error during " + algo + " Key import : " + apiException, apiException);
            throw apiException;
        }
        return keyObject;
    }

    /**
     * Matches names exactly and case-sensitively, so "DESede" gives DES3 but "aes" gives null.
     */
    public static ObjectType getObjectTypeForAlgo(String algo) {
        ObjectType objectType = null;
        // Switching on a null String throws NullPointerException, so algo must not be null.
        switch (algo) {
            case "AES":
                objectType = ObjectType.AES;
                break;

            case "DES":
                objectType = ObjectType.DES;
                break;

            case "DESede":
                objectType = ObjectType.DES3;
                break;

            case "DSA":
                objectType = ObjectType.DSA;
                break;

            case "EC":
                objectType = ObjectType.EC;
                break;

            case "HMAC":
                objectType = ObjectType.HMAC;
                break;

            case "RSA":
                objectType = ObjectType.RSA;
                break;

            case "CERTIFICATE":
                objectType = ObjectType.CERTIFICATE;
                break;

            case "MLDSA":
                objectType = ObjectType.MLDSA;
                break;
        }
        return objectType;
    }

}
