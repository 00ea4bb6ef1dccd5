/*
 * Holds decryption parameters set through a chained Builder and serializes them into the CBOR map
 * sent as the "decrypt_data" argument. The key and ciphertext are always written, while algorithm,
 * mode, IV, tag and the masked flag appear only when they are non-null.
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;

public class DecryptRequest {
    private Kid kid;
    private byte[] cipher;
    private Algorithm alg;
    private CipherMode mode;
    /**
     * Boxed so that null means the field is left out rather than sent as false.
     */
    private Boolean masked;
    private byte[] iv;
    private byte[] tag;

    DataItem toDataItem() {
        MapBuilder<CborBuilder> builder = new CborBuilder().addMap();
        // The key is nested as {"key": {"kid": ...}}; a request built without a kid throws
        // NullPointerException here.
        builder.putMap("key").put("kid", kid.toString()).end();
        builder.put("cipher", cipher);
        // Enum names are sent verbatim, e.g. CipherMode.CBCNOPAD becomes "CBCNOPAD".
        if (alg != null) builder.put("alg", alg.toString());
        if (mode != null) builder.put("mode", mode.toString());
        if (iv != null) builder.put("iv", iv);
        if (tag != null) builder.put("tag", tag);
        if (masked != null) builder.put("masked", masked);
        return builder.end().build().get(0);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Each Builder owns one request instance, and build returns that same instance, so setter
         * calls after build still change it.
         */
        private DecryptRequest req = new DecryptRequest();

        Builder() {
        }

        public Builder setKid(Kid kid) {
            this.req.kid = kid;
            return this;
        }

        public Builder setKid(String kid) {
            this.req.kid = new Kid(kid);
            return this;
        }

        public Builder setCipher(byte[] cipher) {
            this.req.cipher = cipher;
            return this;
        }

        public Builder setAlg(Algorithm alg) {
            this.req.alg = alg;
            return this;
        }

        public Builder setMode(CipherMode mode) {
            this.req.mode = mode;
            return this;
        }

        public Builder setIv(byte[] iv) {
            this.req.iv = iv;
            return this;
        }

        public Builder setTag(byte[] tag) {
            this.req.tag = tag;
            return this;
        }

        public Builder setMasked(Boolean masked) {
            this.req.masked = masked;
            return this;
        }

        public DecryptRequest build() {
            return this.req;
        }
    }


}
