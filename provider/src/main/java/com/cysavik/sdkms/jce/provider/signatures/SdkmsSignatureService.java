/*
 * Wraps the server's sign and verify calls as static helpers. Each one builds a request holding
 * the hash algorithm, the key descriptor, the padding mode and either a finished hash or raw data,
 * then runs it as an ISdkmsCommand through ApiClientSetup.ensureValidSession. Each command's
 * execute makes the call and its getDescription gives a short label. An ApiException goes, with a
 * message, to logAndRaiseProviderException. RSASignature uses signDigest and verifyDigest.
 */
package com.cysavik.sdkms.jce.provider.signatures;

import com.cysavik.sdkms.jce.provider.service.ApiClientSetup;
import com.cysavik.sdkms.jce.provider.service.ISdkmsCommand;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.api.SignAndVerifyApi;
import com.cysavik.sdkms.v1.model.DigestAlgorithm;
import com.cysavik.sdkms.v1.model.SignRequestEx;
import com.cysavik.sdkms.v1.model.SignResponse;
import com.cysavik.sdkms.v1.model.SignatureMode;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;
import com.cysavik.sdkms.v1.model.VerifyRequestEx;
import com.cysavik.sdkms.v1.model.VerifyResponse;

import org.slf4j.LoggerFactory;

public class SdkmsSignatureService {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(SdkmsSignatureService.class));

    /**
     * No instances are made; all four methods are static.
     */
    private SdkmsSignatureService() { }

    /**
     * hash is sent as a finished digest in the hash field, with alg as its hashAlg; RSASignature
     * computes it locally with the matching algorithm.
     */
    public static SignResponse signDigest(final byte[] hash, final DigestAlgorithm alg, final SobjectDescriptor sobjectDescriptor, final SignatureMode signatureMode) {
        SignResponse signResponse = null;
        try {
            final SignRequestEx signRequestEx = new SignRequestEx()
                    .hashAlg(alg)
                    .hash(hash)
                    .key(sobjectDescriptor)
                    .mode(signatureMode);
            // The call is wrapped rather than made directly so that ensureValidSession controls
            // when it runs. execute builds SignAndVerifyApi from the client that ApiClientSetup
            // holds at that moment, and the Object it returns is cast to the type signEx gives.
            signResponse = (SignResponse) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
                @Override
                public Object execute() throws ApiException {
                    return new SignAndVerifyApi(ApiClientSetup.getInstance().getApiClient()).signEx(signRequestEx);
                }

                @Override
                public String getDescription() {
                    return "Signing";
                }
            });
        } catch (ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Failed to sign data", apiException);
        }
        return signResponse;
    }

    /**
     * Same as signDigest, except the bytes go in the data field, so the input is the unhashed
     * message with alg still sent as hashAlg.
     */
    public static SignResponse signData(final byte[] data, final DigestAlgorithm alg, final SobjectDescriptor sobjectDescriptor, final SignatureMode signatureMode) {
        SignResponse signResponse = null;
        try {
            final SignRequestEx signRequestEx = new SignRequestEx()
                        .hashAlg(alg)
                        .data(data)
                        .key(sobjectDescriptor)
                        .mode(signatureMode);
            signResponse = (SignResponse) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
                @Override
                public Object execute() throws ApiException {
                    return new SignAndVerifyApi(ApiClientSetup.getInstance().getApiClient()).signEx(signRequestEx);
                }

                @Override
                public String getDescription() {
                    return "Signing";
                }
            });
        } catch (ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Failed to sign data", apiException);
        }
        return signResponse;
    }

    /**
     * The signature comes first and the hash second, and alg names the algorithm the hash was
     * computed with. The response's result flag is what RSASignature.engineVerify returns.
     */
    public static VerifyResponse verifyDigest(final byte[] signature, final byte[] hash, final DigestAlgorithm alg, final SobjectDescriptor sobjectDescriptor, final SignatureMode signatureMode) {
        VerifyResponse verifyResponse = null;
        try {
            final VerifyRequestEx verifyRequestEx = new VerifyRequestEx()
                    .hashAlg(alg)
                    .hash(hash)
                    .signature(signature)
                    .key(sobjectDescriptor)
                    .mode(signatureMode);
            // Same session wrapper as the sign helpers, but execute calls verifyEx with the built
            // request.
            verifyResponse = (VerifyResponse) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
                @Override
                public Object execute() throws ApiException {
                    return new SignAndVerifyApi(ApiClientSetup.getInstance().getApiClient()).verifyEx(verifyRequestEx);
                }

                @Override
                public String getDescription() {
                    return "SignatureVerification";
                }
            });
        } catch (ApiException apiException) {
            LOGGER.logAndRaiseProviderException("Error verifying signature", apiException);
        }
        return verifyResponse;
    }

    /**
     * Raw-data counterpart of verifyDigest: the message goes in the data field, so the caller does
     * no hashing of its own.
     */
    public static VerifyResponse verifyData(final byte[] signature, final byte[] data, final DigestAlgorithm alg, final SobjectDescriptor sobjectDescriptor, final SignatureMode signatureMode) {
        VerifyResponse verifyResponse = null;
        try {
            final VerifyRequestEx verifyRequestEx = new VerifyRequestEx()
                    .hashAlg(alg)
                    .data(data)
                    .signature(signature)
                    .key(sobjectDescriptor)
                    .mode(signatureMode);
            verifyResponse = (VerifyResponse) ApiClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
                @Override
                public Object execute() throws ApiException {
                    return new SignAndVerifyApi(ApiClientSetup.getInstance().getApiClient()).verifyEx(verifyRequestEx);
                }

                @Override
                public String getDescription() {
                    return "SignatureVerification";
                }
            });
        } catch (ApiException apiException) {
            // Verification failures are reported under their own message, apart from the sign
            // helpers' one.
            LOGGER.logAndRaiseProviderException("Error verifying signature", apiException);
        }
        return verifyResponse;
    }
}
