/*
 * Builds security-object requests for a named algorithm and sends them to be generated or
 * imported. A caller first gets a request from getSObjectRequestForAlgorithm, which maps the
 * algorithm name to an object type. The caller may then add algorithm-specific settings and passes
 * the request to generateKeyForAlgorithm or importKeyForAlgorithm. Each of those hands it to a new
 * SecurityObjectRequest, and on an ApiException it logs at debug level and rethrows.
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

/**
 * Common utility class used by all generator / key pair generator classes
 *
 *
 */
public class SdkmsCommonService {
    /** The Logger Instance. */
    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(SdkmsCommonService.class));

    /**
     * If the algorithm name has no mapped type, the request comes back empty, with no name, type
     * or size. For "MLDSA" with a null key size, the result has a random UUID name, the MLDSA
     * type, enabled set to true and a null key size.
     */
    public static SobjectRequest getSObjectRequestForAlgorithm(Integer keySize, List<KeyOperations> allowedKeyOps, Boolean isTransientKey , String algo) {
        final ObjectType objType = getObjectTypeForAlgo(algo);
        SobjectRequest sObjectReq = new SobjectRequest();
        if (objType != null) {
            // Creating the name for the keys based on random UUID generation
            String securityObjectName = UUID.randomUUID().toString();
            sObjectReq.setName(securityObjectName);
            sObjectReq.setObjType(objType);
            sObjectReq.enabled(true);
            sObjectReq.setKeySize(keySize);
            // A null key-operations list or a null transient flag leaves that field as the new
            // request holds it instead of writing null.
            if (allowedKeyOps != null) {
                sObjectReq.setKeyOps(allowedKeyOps);
            }
            if (isTransientKey != null) {
                sObjectReq.setTransient(isTransientKey);
            }
        }
        return sObjectReq;
    }

    public static KeyObject generateKeyForAlgorithm(SobjectRequest sObjectReq,String algo) throws ApiException {
        KeyObject keyObject=null;
        try {
            SecurityObjectRequest keyGen = new SecurityObjectRequest();
            keyObject = keyGen.makeGenerate(sObjectReq);
            return keyObject;
        }
        catch (ApiException apiException) {
            LOGGER.debug("Error during "+algo+" Key generation : " +apiException, apiException);
            throw apiException;
        }
    }

    public static KeyObject importKeyForAlgorithm(SobjectRequest sObjectReq,String algo) throws ApiException
    {
        KeyObject keyObject=null;
        try {
            SecurityObjectRequest keyGen = new SecurityObjectRequest();
            keyObject = keyGen.makeImport(sObjectReq);
            return keyObject;
        }
        catch (ApiException apiException) {
            LOGGER.debug("Error during "+algo+" Key import : " +apiException, apiException);
            throw apiException;
        }
    }

    /**
     * Matching is exact and case sensitive, so "aes" gives null rather than AES. A null name makes
     * the switch throw NullPointerException.
     */
    public static ObjectType getObjectTypeForAlgo(final String algo) {
        switch (algo) {
            case "AES":
                return ObjectType.AES;
            case "DES":
                return ObjectType.DES;
            case "DESede":
                return ObjectType.DES3;
            case "DSA":
                return ObjectType.DSA;
            case "EC":
                return ObjectType.EC;
            case "HMAC":
                return ObjectType.HMAC;
            case "RSA":
                return ObjectType.RSA;
            case "CERTIFICATE":
                return ObjectType.CERTIFICATE;
            case "MLDSA":
                return ObjectType.MLDSA;
            default:
                return null;
        }
    }
}
