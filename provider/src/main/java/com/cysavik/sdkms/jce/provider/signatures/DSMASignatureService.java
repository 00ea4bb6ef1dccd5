package com.cysavik.sdkms.jce.provider.signatures;

import com.cysavik.dsm.accelerator.DSMAccelerator;
import com.cysavik.dsm.accelerator.DSMAcceleratorException;
import com.cysavik.dsm.accelerator.DigestAlgorithm;
import com.cysavik.dsm.accelerator.SignRequest;
import com.cysavik.dsm.accelerator.SignResponse;
import com.cysavik.dsm.accelerator.SignatureMode;
import com.cysavik.dsm.accelerator.VerifyRequest;
import com.cysavik.dsm.accelerator.VerifyResponse;
import com.cysavik.sdkms.jce.provider.service.ISdkmsCommand;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.valentino.DSMAcceleratorClientSetup;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import org.slf4j.LoggerFactory;

/**
 * This class is used to integrate with DSM Accelerator API
 * to provide signing and signature verification support within SDK.
 */
public class DSMASignatureService {

    /**
     * The SLF4J logger is wrapped so that every failure path can log and raise a provider
     * exception in a single call.
     */
    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(
            DSMASignatureService.class));

    /**
     * Private constructor.
     */
    private DSMASignatureService(){

    }

    /**
     * This function accepts the digest and signs it.
     * @param hash digest for signing.
     * @param alg digest algorithm.
     * @param sobjectDescriptor private key descriptor.
     * @param signatureMode signature mode.
     * @return response for the sign request.
     */
    public static SignResponse signDigest(byte[] hash, DigestAlgorithm alg,
                                          final SobjectDescriptor sobjectDescriptor, final SignatureMode signatureMode) {
        // The SDKMS descriptor is converted into the accelerator's own SobjectDescriptor
        DSMAccelerator finCard = DSMAcceleratorClientSetup.getInstance().getDsmAcceleratorClient();
        // Only kid, name and transientKey are copied into the accelerator descriptor; no other
        // field of the SDKMS descriptor is sent. A null sobjectDescriptor throws
        // NullPointerException here, before any client call.
        final SignRequest signRequestEx = SignRequest.builder()
                .setHashAlg(alg)
                .setHash(hash)
                .setMode(signatureMode)
                .setKey(com.cysavik.dsm.accelerator.SobjectDescriptor.builder()
                        .setKid(sobjectDescriptor.getKid())
                        .setName(sobjectDescriptor.getName())
                        .setTransientKey(sobjectDescriptor.getTransientKey())
                        .build())
                .build();
        // The client was fetched before this try, so a failure while getting it is not handled by
        // the catch below.
        try {
            // The client is copied into a final local so the anonymous command can capture it.
            final DSMAccelerator client = finCard;
            // ensureValidSession returns Object. The cast holds because execute only ever returns
            // the result of client.sign or null, and a null cast succeeds.
            SignResponse signResponse = (SignResponse) DSMAcceleratorClientSetup
                    .getInstance().ensureValidSession(new ISdkmsCommand() {
                        @Override
                        public Object execute() throws ApiException {
                            try {
                                // Java needs a return after this call because the compiler does
                                // not treat a method call as ending the method. The null reaches
                                // the caller only if the logging call returns instead of throwing.
                                return client.sign(signRequestEx);
                            } catch (DSMAcceleratorException e) {
                                DSMASignatureService.LOGGER.logAndRaiseProviderException(
                                        "Error during Digest Signing.", e);
                                return  null;
                            }
                        }

                        @Override
                        public String getDescription() {
                            return "Sign";
                        }
                    });
            return signResponse;
        } catch (ApiException e) {
            // The inner catch handles accelerator errors from the sign call. An ApiException that
            // escapes while ensureValidSession runs the command is handled here instead.
            LOGGER.logAndRaiseProviderException("Exception during signing data", e);
            return null;
        }
    }

    /**
     * This function accepts the data and signs it.
     * @param data data for signing
     * @param alg digest algorithm.
     * @param sobjectDescriptor private key descriptor.
     * @param signatureMode signature mode.
     * @return response for the sign request.
     */
    public static SignResponse signData(byte[] data, DigestAlgorithm alg,
                                        final SobjectDescriptor sobjectDescriptor, final SignatureMode signatureMode) {
        // The SDKMS descriptor is converted into the accelerator's own SobjectDescriptor
        DSMAccelerator finCard = DSMAcceleratorClientSetup.getInstance().getDsmAcceleratorClient();
        // The data is passed unhashed through setData, unlike signDigest, which sends a
        // precomputed value through setHash. alg must name the digest the accelerator should apply
        // to it.
        final SignRequest signRequestEx = SignRequest.builder()
                .setHashAlg(alg)
                .setData(data)
                .setMode(signatureMode)
                .setKey(com.cysavik.dsm.accelerator.SobjectDescriptor.builder()
                        .setKid(sobjectDescriptor.getKid())
                        .setName(sobjectDescriptor.getName())
                        .setTransientKey(sobjectDescriptor.getTransientKey())
                        .build())
                .build();
        try {
            final DSMAccelerator client = finCard;
            SignResponse signResponse = (SignResponse) DSMAcceleratorClientSetup
                    .getInstance().ensureValidSession(new ISdkmsCommand() {
                        @Override
                        public Object execute() throws ApiException {
                            try {
                                return client.sign(signRequestEx);
                            } catch (DSMAcceleratorException e) {
                                DSMASignatureService.LOGGER.logAndRaiseProviderException(
                                        "Error during Data Signing: ", e);
                                return  null;
                            }
                        }

                        // Both sign paths use the same "Sign" label, so it does not show whether a
                        // digest or raw data was signed.
                        @Override
                        public String getDescription() {
                            return "Sign";
                        }
                    });
            return signResponse;
        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("Exception during signing data", e);
            return null;
        }
    }

    /**
     * This function accepts clear data and signature in order to perform signature verification.
     * @param signature digital signature to be verified.
     * @param data original clear message.
     * @param alg digest algorithm.
     * @param sobjectDescriptor public key descriptor.
     * @param signatureMode signature mode.
     * @return response for the verification request.
     */
    public static VerifyResponse verifyData(byte[] signature, byte[] data, DigestAlgorithm alg,
                                            final SobjectDescriptor sobjectDescriptor, final SignatureMode signatureMode) {
        // Verification sends the original data through setData. verifyDigest sends a hash instead,
        // so alg must match the digest that was used when signing.
        final VerifyRequest verifyRequestEx = VerifyRequest.builder()
                .setHashAlg(alg)
                .setData(data)
                .setSignature(signature)
                .setKey(com.cysavik.dsm.accelerator.SobjectDescriptor.builder()
                        .setKid(sobjectDescriptor.getKid())
                        .setName(sobjectDescriptor.getName())
                        .setTransientKey(sobjectDescriptor.getTransientKey())
                        .build())
                .setMode(signatureMode)
                .build();
        // In the verify paths the request is built first and the client fetched second. Neither
        // step depends on the other, but a client lookup failure still falls outside the try.
        final DSMAccelerator client = DSMAcceleratorClientSetup.getInstance().getDsmAcceleratorClient();
        try {
            VerifyResponse verifyResponse = (VerifyResponse) DSMAcceleratorClientSetup.getInstance()
                    .ensureValidSession(new ISdkmsCommand() {
                        @Override
                        public Object execute() throws ApiException {
                            try {
                                return client.verify(verifyRequestEx);
                            } catch (DSMAcceleratorException e) {
                                // signatureMode must be non-null, or building this message throws
                                // NullPointerException inside the catch block.
                                DSMASignatureService.LOGGER.logAndRaiseProviderException("Error during verifying signed data. Selected mode was "+
                                        signatureMode.toString(), e);
                                return null;
                            }
                        }
                        @Override
                        public String getDescription() {
                            return "Verify";
                        }
                    });
            return verifyResponse;
        } catch (ApiException e) {
            // This catch handles ApiException from the session wrapper; accelerator errors are
            // handled inside execute. Null is returned only if the logging call does not throw.
            LOGGER.logAndRaiseProviderException("Error verifying signature", e);
            return null;
        }
    }

    /**
     * This function accepts clear digest and signature in order to perform signature verification.
     * @param signature digital signature to be verified.
     * @param hash original clear digest.
     * @param alg digest algorithm.
     * @param sobjectDescriptor public key descriptor.
     * @param signatureMode signature mode.
     * @return response for the verification request.
     */
    public static VerifyResponse verifyDigest(byte[] signature, byte[] hash, DigestAlgorithm alg,
                                              final SobjectDescriptor sobjectDescriptor, final SignatureMode signatureMode) {
        // The digest goes through setHash. Its length should fit alg, since the accelerator
        // receives it as an already computed hash.
        final VerifyRequest verifyRequestEx = VerifyRequest.builder()
                .setHashAlg(alg)
                .setHash(hash)
                .setSignature(signature)
                .setKey(com.cysavik.dsm.accelerator.SobjectDescriptor.builder()
                        .setKid(sobjectDescriptor.getKid())
                        .setName(sobjectDescriptor.getName())
                        .setTransientKey(sobjectDescriptor.getTransientKey())
                        .build())
                .setMode(signatureMode)
                .build();
        final DSMAccelerator client = DSMAcceleratorClientSetup.getInstance().getDsmAcceleratorClient();
        try {
            VerifyResponse verifyResponse = (VerifyResponse) DSMAcceleratorClientSetup.getInstance()
                    .ensureValidSession(new ISdkmsCommand() {
                        @Override
                        public Object execute() throws ApiException {
                            try {
                                return client.verify(verifyRequestEx);
                            } catch (DSMAcceleratorException e) {
                                // signatureMode must be non-null, or building this message throws
                                // NullPointerException before the error is logged.
                                DSMASignatureService.LOGGER.logAndRaiseProviderException("Error during verifying signed digest. Selected mode was "+
                                        signatureMode.toString(), e);
                                return null;
                            }
                        }

                        @Override
                        public String getDescription() {
                            return "Verify";
                        }
                    });
            return verifyResponse;
        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("Error verifying signature", e);
            return null;
        }
    }
}
