/*
 * Computes a digest on the key management service. The algorithm and data are wrapped in a
 * request, and the call runs as a command through ApiClientSetup's ensureValidSession.
 */
package com.cysavik.sdkms.jce.provider.digests;

import com.cysavik.sdkms.jce.provider.service.ApiClientSetup;
import com.cysavik.sdkms.jce.provider.service.ISdkmsCommand;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.api.DigestApi;
import com.cysavik.sdkms.v1.model.DigestAlgorithm;
import com.cysavik.sdkms.v1.model.DigestRequest;
import com.cysavik.sdkms.v1.model.DigestResponse;

import org.slf4j.LoggerFactory;

public class SdkmsDigest {

	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(SdkmsDigest.class));

	public static DigestResponse computeDigest(final DigestAlgorithm alg, final byte[] data) {
		DigestResponse digestResponse = null;
		try {
			final DigestRequest digestRequest = new DigestRequest();
			digestRequest.setAlg(alg);
			digestRequest.setData(data);
			// The anonymous command builds a new DigestApi from the client held by ApiClientSetup
			// when execute runs. getDescription gives the operation's label.
			return (DigestResponse) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
				public Object execute() throws ApiException {
					return new DigestApi(ApiClientSetup.getInstance().getApiClient()).computeDigest(digestRequest);
				}
				public String getDescription() {
					return "Digest";
				}
			});
		} catch (ApiException e) {
			// ApiException is passed to the logger's raise method. null is returned only if that
			// call comes back without throwing.
			LOGGER.logAndRaiseProviderException("Failed to compute message Digest for algorithm : " + alg, e);
		}
		return digestResponse;
	}

}
