/*
 * Stores a certificate on the server as a CERTIFICATE security object built from its encoded
 * bytes, with an optional name and group, and returns the created object. Both a server error and
 * an encoding failure are passed to the logger's raise call.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.slf4j.LoggerFactory;

public class SdkmsCertificateService {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(SdkmsCertificateService.class));

    public static KeyObject importCertificate(Certificate certificate, String objectName, String groupId) {
        KeyObject keyObject = null;
        try {

            // The base request gets a random UUID name, is enabled and has a null key size; key
            // operations and the transient flag stay unset.
            SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(null, null, null, "CERTIFICATE");
            sObjReq.setValue(certificate.getEncoded());

            // A given name replaces the random UUID name; null keeps the UUID.
            if(objectName!=null) {
                sObjReq.setName(objectName);
            }

            // With a null group id the request carries no group.
            if(groupId != null){
                sObjReq.setGroupId(groupId);
            }


            keyObject = SdkmsCommonService.importKeyForAlgorithm(sObjReq, "CERTIFICATE");

        } catch (ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Error during importing certificate", apiException);
        } catch (CertificateEncodingException e) {
            LOGGER.logAndRaiseProviderException("Certificate Encoding error", e);
        }
        // Null if an exception was handled and the logger call returned without throwing.
        return keyObject;
    }
}
