package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;

/**
 * Request Msg for `verify` API
 *
 */
public class VerifyRequest {

    private Kid kid;
    private DigestAlgorithm hashAlg = null;
    private byte[] hash = null;
    private byte[] data = null;
    private SignatureMode mode = null;
    private byte[] signature = null;

    /**
     * Convert VerifyRequest class to CBOR DataItem
     *
     * @return DataItem.
     */
    public DataItem toDataItem() {

        // The "key" map is always written with the kid in text form, so kid must be set before
        // this call or it fails with a NullPointerException.
        MapBuilder<CborBuilder> request = new CborBuilder().addMap();
        request.putMap("key")
                    .put("kid", this.kid.toString())
                .end();

        // Each optional field is left out of the map when null. Nothing here requires that hash or
        // data be set.
        if (this.hashAlg != null) {
            request.put("hash_alg", this.hashAlg.toString());
        }
        if (this.hash != null) {
            request.put("hash", this.hash);
        }
        if (this.data != null) {
            request.put("data", this.data);
        }
        if (this.mode != null) {
            MapBuilder<MapBuilder<CborBuilder>> mode = request.putMap("mode");
            // A mode without PSS parameters is encoded as PKCS1_V15 with an empty map as its
            // value.
            if (this.mode.getPSS() == null) {
                MapBuilder<MapBuilder<MapBuilder<CborBuilder>>> pkcs1v15Builder = mode.putMap("PKCS1_V15");
                pkcs1v15Builder.end();
            } else if (this.mode.getPSS() != null) {
                MapBuilder<MapBuilder<MapBuilder<CborBuilder>>> pssBuilder = mode.putMap("PSS");
                // The mgf and mgf1 maps are written only when present. An mgf whose mgf1 is null
                // is sent as an empty map.
                if (this.mode.getPSS().getMgf() != null) {
                    MapBuilder<MapBuilder<MapBuilder<MapBuilder<CborBuilder>>>> mgfBuilder = pssBuilder.putMap("mgf");
                    if (this.mode.getPSS().getMgf().getMgf1() != null) {
                        MapBuilder<MapBuilder<MapBuilder<MapBuilder<MapBuilder<CborBuilder>>>>> mgf1Builder = mgfBuilder.putMap("mgf1");
                        if (this.mode.getPSS().getMgf().getMgf1().getHash() != null) {
                            mgf1Builder.put("hash", this.mode.getPSS().getMgf().getMgf1().getHash().toString());
                        }
                        mgf1Builder.end();
                    }
                    mgfBuilder.end();
                }
                pssBuilder.end();
            }
            mode.end();
        }
        if (this.signature != null) {
            request.put("signature", this.signature);
        }

        // end() closes the top-level map. build() yields a list holding only that map, so element
        // 0 is the whole request.
        return request.end().build().get(0);

    }

    public static VerifyRequest.Builder builder() { return new VerifyRequest.Builder(); }

    public static class Builder {
        /**
         * Every setter writes into this single instance, and build() returns it as is. Setters
         * called after build() therefore change the request already returned.
         */
        private VerifyRequest req = new VerifyRequest();
        Builder() {}

        /**
         * Set Key ID for the key used for verifying the signature
         *
         * @return this {@link VerifyRequest.Builder} with member variable `kid` set.
         */
        public VerifyRequest.Builder setKid(Kid kid) {
            req.kid = kid;
            return this;
        }

        /**
         * Set HashAlgorithm used for verification
         *
         * @return this {@link VerifyRequest.Builder} with member variable `hashAlg` set.
         */
        public VerifyRequest.Builder setHashAlg(DigestAlgorithm hashAlg) {
            req.hashAlg = hashAlg;
            return this;
        }

        /**
         * Set Hash of the data for signature verification as an `byte[]`
         *
         * @return this {@link VerifyRequest.Builder} with member variable `hash` set.
         */
        public VerifyRequest.Builder setHash(byte[] hash) {
            req.hash = hash;
            return this;
        }

        /**
         * Set Raw data for signature verification as an `byte[]`
         *
         * @return this {@link VerifyRequest.Builder} with member variable `data` set.
         */
        public VerifyRequest.Builder setData(byte[] data) {
            req.data = data;
            return this;
        }

        /**
         * Set SignatureMode
         *
         * @return this {@link VerifyRequest.Builder} with member variable `mode` set.
         */
        public VerifyRequest.Builder setMode(SignatureMode mode) {
            req.mode = mode;
            return this;
        }

        /**
         * Set Signature for verification
         *
         * @return this {@link VerifyRequest.Builder} with member variable `signature` set.
         */
        public VerifyRequest.Builder setSignature(byte[] signature) {
            req.signature = signature;
            return this;
        }

        /**
         * Builds the VerifyRequest object.
         *
         * @return A built object of type {@link VerifyRequest} containing all the user-defined parameters for the request.
         */
        public VerifyRequest build() { return req; }
    }
}
