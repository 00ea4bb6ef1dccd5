/*
 * Sends symmetric encrypt and decrypt calls through the shared accelerator client from
 * DSMAcceleratorClientSetup. Each call is wrapped in an ISdkmsCommand, so ensureValidSession can
 * log in again and run it once more. For GCM and CCM, encrypt writes the returned tag after the
 * cipher bytes. Decrypt first splits the last tag-length bytes off its input and sends them as a
 * separate tag, so ciphertext moves between the two as cipher followed by tag. The methods are
 * static and keep no state of their own.
 */
package com.cysavik.sdkms.jce.provider.ciphers;

import com.cysavik.dsm.accelerator.Algorithm;
import com.cysavik.dsm.accelerator.CipherMode;
import com.cysavik.dsm.accelerator.DSMAccelerator;
import com.cysavik.dsm.accelerator.DSMAcceleratorException;
import com.cysavik.dsm.accelerator.DecryptRequest;
import com.cysavik.dsm.accelerator.DecryptResponse;
import com.cysavik.dsm.accelerator.EncryptRequest;
import com.cysavik.dsm.accelerator.EncryptResponse;
import com.cysavik.sdkms.jce.provider.service.ISdkmsCommand;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.valentino.DSMAcceleratorClientSetup;
import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.CryptMode;
import com.cysavik.sdkms.v1.model.DecryptRequestEx;
import com.cysavik.sdkms.v1.model.EncryptRequestEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.AEADBadTagException;

import org.slf4j.LoggerFactory;

public class DSMACipher {

    private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(DSMACipher.class));
    private static final List<Integer> validGcmTagLength = Arrays.asList(128, 120, 112, 104, 96, 64, 32);


    /**
     * Write generated tag after cipher
     * @param cipherStream
     * @param mode
     * @param gcmTag
     * @param expectedTagLength, user expected tag length
     * @throws IOException
     */
    public static void attachGCMTag(ByteArrayOutputStream cipherStream, CryptMode mode, byte[] gcmTag, int expectedTagLength) throws IOException {
        // Modes other than GCM and CCM carry no tag, so the stream keeps only the bare cipher
        // bytes.
        if (!isGCM(mode)) {
            return;
        }
        if (gcmTag == null) {
            LOGGER.logAndRaiseProviderException(String.format("%s tag is missing", mode), null);
        }

        // expectedTagLength is in bits and gcmTag is in bytes, so a 16-byte tag passes only when
        // 128 was requested.
        if (gcmTag.length * 8 != expectedTagLength) {
            LOGGER.logAndRaiseProviderException(String.format("SDKMS generated tag length doesn't " +
                    "matched, Expected: %s, Actual: %s",expectedTagLength, gcmTag.length), null);
        }
        // The cipher bytes are already in the stream, so this gives cipher followed by tag, which
        // is the layout extractGCMTag later splits.
        cipherStream.write(gcmTag);
    }

    /**
     * Returns the accelerator's cipher bytes, with the tag appended for GCM and CCM; IOException
     * and ApiException are handed to the logger's raise method with the mode in the message.
     */
    public static byte[] encrypt(EncryptRequestEx encryptRequest) {
        ByteArrayOutputStream cipherStream = new ByteArrayOutputStream();
        byte[] cipherBytes = null;
        // Read into a local variable so the anonymous command below can capture it.
        DSMAccelerator client = DSMAcceleratorClientSetup.getInstance().getDsmAcceleratorClient();
        try {

            // Kept for the length check in attachGCMTag, where this Integer is unboxed to int, so
            // GCM and CCM requests need a tag length set.
            Integer expectedTagLength = encryptRequest.getTagLen();
            EncryptResponse encryptResponse = (EncryptResponse) DSMAcceleratorClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
                @Override
                public Object execute() throws ApiException {
                    try {
                        // Algorithm and CipherMode are found by the string value of the request's
                        // enums, and Enum.valueOf throws IllegalArgumentException when no constant
                        // has that name; a null tag length is sent as 0.
                        return client.encrypt(
                                EncryptRequest.builder()
                                        .setKid(encryptRequest.getKey().getKid())
                                        .setPlain(encryptRequest.getPlain())
                                        .setAlg(Algorithm.valueOf(encryptRequest.getAlg().getValue()))
                                        .setMode(CipherMode.valueOf(encryptRequest.getMode().getValue()))
                                        .setAd(encryptRequest.getAd())
                                        .setIv(encryptRequest.getIv())
                                        .setTagLen(encryptRequest.getTagLen() != null ? encryptRequest.getTagLen() : 0)
                                        .build());
                    } catch (DSMAcceleratorException e) {
                        LOGGER.logAndRaiseProviderException("Error during Cipher encryption. Selected mode was "
                                        + encryptRequest.getMode(), e);
                        //Won't be executed
                        return null;
                    }
                }

                @Override
                public String getDescription() {
                    return "Encrypt";
                }
            });

            cipherStream.write(encryptResponse.getCipher());
            // A tag is attached only for GCM and CCM; for other modes the response tag is ignored.
            if (isGCM(encryptRequest.getMode())) {
                attachGCMTag(cipherStream, encryptRequest.getMode(), encryptResponse.getTag(), expectedTagLength);
            }
            cipherBytes = cipherStream.toByteArray();
        } catch (IOException | ApiException e) {
            LOGGER.logAndRaiseProviderException("Error during Cipher encryption. Selected mode was "
                            + encryptRequest.getMode(), e);
        }
        return cipherBytes;
    }


    /**
     * tagLength is in bits and is unboxed to int for GCM and CCM, so it must be non-null there;
     * for those modes the request cipher must hold the cipher followed by its tag.
     */
    public static byte[] decrypt(Integer tagLength, DecryptRequestEx decryptRequest) throws AEADBadTagException {
        DecryptResponse decryptResponse = null;
        DSMAccelerator client = DSMAcceleratorClientSetup.getInstance().getDsmAcceleratorClient();
        try {
            if (isGCM(decryptRequest.getMode())) {
                // With tagLength 128 and a 20-byte input, the last 16 bytes become the tag and the
                // first 4 bytes the cipher.
                CipherAndTag cipherAndTag = DSMACipher.extractGCMTag(tagLength, decryptRequest.getCipher(), 0,
                        decryptRequest.getCipher().length);
                // These setters overwrite the caller's request, so the same request object must
                // not be passed to decrypt a second time.
                decryptRequest.setCipher(cipherAndTag.cipher);
                decryptRequest.setTag(cipherAndTag.tag);
            }

            decryptResponse = (DecryptResponse) DSMAcceleratorClientSetup.getInstance().ensureValidSession(new ISdkmsCommand() {
                @Override
                public Object execute() throws ApiException {
                    try {
                        return client.decrypt(DecryptRequest.builder()
                                .setKid(decryptRequest.getKey().getKid())
                                .setCipher(decryptRequest.getCipher())
                                .setAlg(Algorithm.valueOf(decryptRequest.getAlg().getValue()))
                                .setMode(CipherMode.valueOf(decryptRequest.getMode().getValue()))
                                .setIv(decryptRequest.getIv())
                                .setTag(decryptRequest.getTag())
                                .build());
                    } catch (DSMAcceleratorException e) {
                        LOGGER.logAndRaiseProviderException("Error during Cipher encryption. Selected mode was "
                                        + decryptRequest.getMode(),
                                e);
                        return null;
                    }
                }

                @Override
                public String getDescription() {
                    return "Decrypt";
                }
            });
        } catch (ApiException e) {
            LOGGER.logAndRaiseProviderException("Error during Cipher encryption. Selected mode was "
                            + decryptRequest.getMode(),
                    e);
        }
        // The plaintext comes straight from the accelerator response; the tag check happens on the
        // accelerator side.
        return decryptResponse.getPlain();
    }



    /**
     * @param mode
     * @return Returns true if mode is GCM/CCM otherwise false
     */
    public static boolean isGCM(CryptMode mode) {
        // CCM counts here too, so both AEAD modes take the tag attach and split paths.
        return mode == CryptMode.GCM || mode == CryptMode.CCM;
    }

    /**
     * @param tagLength, user provided tag length
     * @param cipherTagBytes, cipher to decrypt
     * @param cipherTagOffset
     * @param cipherTagLen
     */
    public static CipherAndTag extractGCMTag(int tagLength, byte[] cipherTagBytes, int cipherTagOffset, int cipherTagLen)
            throws AEADBadTagException {
        // On null or empty input this default object is returned, with null arrays and zero
        // lengths.
        CipherAndTag cipherAndTag = new CipherAndTag();
        if (cipherTagBytes == null || cipherTagBytes.length == 0 || cipherTagLen == 0) {
            return cipherAndTag;
        }
        // Integer division truncates: 128 gives 16 bytes, and 100 gives 12.
        int tagLengthInByte = tagLength / 8;
        int cipherLengthInByte = cipherTagLen - tagLengthInByte;
        // With tagLength 128 and only 10 bytes of input, 10 - 16 = -6, so there is no room for the
        // tag.
        if (cipherLengthInByte < 0) {
            throw new AEADBadTagException("Input is shorter than the tag");
        }

        cipherAndTag.tag = new byte[tagLengthInByte];
        cipherAndTag.cipher = new byte[cipherLengthInByte];

        cipherAndTag.cipherOffset = 0;
        cipherAndTag.cipherLen = cipherLengthInByte;

        // The tag comes from the end of the region and the cipher from its start; cipherTagOffset
        // shifts only the source, and both copies start at index 0.
        System.arraycopy(cipherTagBytes, cipherTagOffset + cipherLengthInByte, cipherAndTag.tag, 0, tagLengthInByte);
        System.arraycopy(cipherTagBytes, cipherTagOffset, cipherAndTag.cipher, 0, cipherLengthInByte);

        return cipherAndTag;
    }


    /**
     * A cipher array with the region of it that holds data, plus the separated tag.
     */
    public static class CipherAndTag {
        public byte[] cipher;
        /**
         * extractGCMTag always sets this to 0 and cipherLen to the cipher array's length.
         */
        public int cipherOffset;
        public int cipherLen;
        public byte[] tag;

        public CipherAndTag() {}

        public CipherAndTag(byte[] cipher, int cipherOffset, int cipherLen, byte[] tag) {
            this.cipher = cipher;
            this.cipherOffset = cipherOffset;
            this.cipherLen = cipherLen;
            this.tag = tag;
        }
    }
}
