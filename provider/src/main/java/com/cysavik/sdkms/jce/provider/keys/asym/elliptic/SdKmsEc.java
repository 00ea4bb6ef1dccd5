/*
 * Static helpers build an EC security-object request through SdkmsCommonService and send it to the
 * service. One helper generates a new key pair on a given curve, and the other imports existing
 * key material. Both catch ApiException and pass it to logAndRaiseProviderException. They return
 * the service's KeyObject, or null only if that logger call returns without throwing.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.elliptic;

import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.service.SdkmsCommonService;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.EllipticCurve;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.util.List;

import org.slf4j.LoggerFactory;

public class SdKmsEc {

  private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(SdKmsEc.class));

  public static KeyObject generateKeyForEcOperation(EllipticCurve curve,
                                                    List<KeyOperations> allowedKeyOperations,
                                                    boolean isTransientKey) {
    KeyObject keyObject = null;
    try {
      SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(null,
          allowedKeyOperations, isTransientKey, "EC");
      // The curve is set on the request after it is built, because the shared request helper takes
      // no curve argument.
      sObjReq.setEllipticCurve(curve);
      keyObject = SdkmsCommonService.generateKeyForAlgorithm(sObjReq, "EC");
    } catch (ApiException apiException) {
      LOGGER.logAndRaiseProviderException("Failed to generate EC Key Pair for curve : "+ curve, apiException);
    }
    return keyObject;
  }

  public static KeyObject importKeyForEcOperation(List<KeyOperations> allowedKeyOperations,
                                                  byte[] keyMaterial, String alias) {
    KeyObject keyObject = null;
    try {
      // Passes null for the transient flag that generateKeyForEcOperation supplies explicitly.
      SobjectRequest sObjReq = SdkmsCommonService.getSObjectRequestForAlgorithm(null,
          allowedKeyOperations, null, "EC");

      // Value and name are set only when supplied, and an empty alias counts as absent, so
      // otherwise the request keeps what the helper built.
      if (keyMaterial != null) {
        sObjReq.setValue(keyMaterial);
      }
      if (alias != null && !alias.isEmpty()) {
        sObjReq.setName(alias);
      }
      keyObject = SdkmsCommonService.importKeyForAlgorithm(sObjReq, "EC");
    } catch (ApiException apiException) {
      LOGGER.logAndRaiseProviderException("Failed to import EC Key Pair", apiException);
    }
    return keyObject;
  }
}
