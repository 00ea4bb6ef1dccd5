/*
 * Builds the argument map that DSMAccelerator.encrypt sends as {"encrypt_data": args}. A Builder
 * fills the fields of one request object, and toDataItem turns them into a CBOR map with the kid
 * nested under "key".
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;

public class EncryptRequest {
    private Kid kid;
    private byte[] plain;
    private Algorithm alg;
    private CipherMode mode;
    private byte[] iv;
    private byte[] ad;
    /**
     * Boxed so that an unset tag length can be told apart from zero and left out of the map.
     */
    private Integer tagLen;

    /**
     * kid and alg are required; either one unset throws NullPointerException. The remaining fields
     * are omitted when null.
     */
    DataItem toDataItem() {
        MapBuilder<CborBuilder> builder = new CborBuilder().addMap();
        // The kid sits in a nested map, {"key": {"kid": ...}}, and end() returns to the outer map
        // so the later puts land there.
        builder.putMap("key").put("kid", kid.toString()).end();
        builder.put("plain", plain);
        builder.put("alg", alg.toString());
        if (mode != null) builder.put("mode", mode.toString());
        if (iv != null) builder.put("iv", iv);
        if (tagLen != null) builder.put("tag_len", tagLen);
        if (ad != null) builder.put("ad", ad);
        // end() closes the outer map, and build() returns the list of top-level items; get(0)
        // takes the only one, the map.
        return builder.end().build().get(0);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * build() returns the shared instance, so later setters change an already built request.
     */
    public static class Builder {
        /**
         * Each Builder owns one request, so every independent request needs its own builder()
         * call.
         */
        private EncryptRequest req = new EncryptRequest();

        Builder() {
        }

        public Builder setKid(Kid kid) {
            this.req.kid = kid;
            return this;
        }

        /**
         * Wraps the string in a Kid, which is the same as calling setKid(new Kid(kid)).
         */
        public Builder setKid(String kid) {
            this.req.kid = new Kid(kid);
            return this;
        }

        public Builder setPlain(byte[] plain) {
            this.req.plain = plain;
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

        /**
         * tag_len is only sent when this setter has been called.
         */
        public Builder setTagLen(int tagLen) {
            this.req.tagLen = tagLen;
            return this;
        }

        public Builder setAd(byte[] ad) {
            this.req.ad = ad;
            return this;
        }

        public EncryptRequest build() {
            return this.req;
        }
    }
}
