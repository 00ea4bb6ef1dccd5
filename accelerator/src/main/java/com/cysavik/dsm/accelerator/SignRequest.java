/*
 * Collects signing parameters and serializes them into the CBOR map sent as the "sign_data"
 * argument. The key is always written, while hash algorithm, hash, data, mode and the
 * deterministic flag appear only when non-null. The mode is expanded inline into nested maps, and
 * each nested builder opened with putMap is closed with end, innermost first.
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;

public class SignRequest {
    private Kid kid;
    private DigestAlgorithm hashAlg;
    private byte[] hash;
    private byte[] data;
    private SignatureMode mode;
    private Boolean deterministicSignature;

    public SignRequest() {
        this.hashAlg = null;
        this.hash = null;
        this.data = null;
        this.mode = null;
        this.deterministicSignature = null;
    }

    /**
     * Chaining setter on the request itself, with the same effect as Builder.setHashAlg.
     */
    public SignRequest hashAlg(DigestAlgorithm hashAlg) {
        this.hashAlg = hashAlg;
        return this;
    }

    public DataItem toDataItem() {
        CborBuilder cborBuilder = new CborBuilder();
        MapBuilder<CborBuilder> builder = cborBuilder.addMap();
        // A request built without a kid throws NullPointerException here.
        builder.putMap("key").put("kid", kid.toString()).end();
        if(hashAlg!=null){
            // toString gives the constant name, e.g. BLAKE2B256 is sent as "BLAKE2B256", not its
            // value "Blake2b256".
            builder = builder.put("hash_alg", hashAlg.toString());
        }
        if(hash!=null){
            builder = builder.put("hash", hash);
        }
        if(data!=null){
            builder = builder.put("data", data);
        }
        if(mode!= null){
            MapBuilder<MapBuilder<CborBuilder>> sub = builder.putMap("mode");
            if(mode.getPSS()==null){
                // A mode without PSS is sent as {"PKCS1_V15": {}}.
                MapBuilder<MapBuilder<MapBuilder<CborBuilder>>> pkcs1v15Builder = sub.putMap("PKCS1_V15");
                pkcs1v15Builder.end();
            }else if(mode.getPSS()!=null){
                // Each level appears only when set, e.g. PSS with MGF1 over SHA256 gives {"PSS":
                // {"mgf": {"mgf1": {"hash": "SHA256"}}}}, and PSS without mgf gives {"PSS": {}}.
                MapBuilder<MapBuilder<MapBuilder<CborBuilder>>> pssBuilder = sub.putMap("PSS");
                if(mode.getPSS().getMgf()!=null){
                    MapBuilder<MapBuilder<MapBuilder<MapBuilder<CborBuilder>>>> mgfBuilder = pssBuilder.putMap("mgf");
                    if(mode.getPSS().getMgf().getMgf1()!=null){
                        MapBuilder<MapBuilder<MapBuilder<MapBuilder<MapBuilder<CborBuilder>>>>> mgf1 = mgfBuilder.putMap("mgf1");
                        if(mode.getPSS().getMgf().getMgf1().getHash()!=null){
                            mgf1.put("hash",mode.getPSS().getMgf().getMgf1().getHash().toString());
                        }
                        mgf1.end();
                    }
                    mgfBuilder.end();
                }
                pssBuilder.end();
            }
            sub.end();
        }
        // The setter takes a primitive boolean, so once it is called this field is always written,
        // either true or false.
        if(deterministicSignature !=null){
            builder.put("deterministic_signature", deterministicSignature);
        }
        return builder.end().build().get(0);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * build returns this same instance, so setters called afterwards still change the request.
         */
        private SignRequest req = new SignRequest();

        Builder() {
        }

        public Builder setHashAlg(DigestAlgorithm hashAlg) {
            this.req.hashAlg = hashAlg;
            return this;
        }

        public Builder setKid(Kid kid) {
            this.req.kid = kid;
            return this;
        }

        public Builder setHash(byte[] hash) {
            this.req.hash = hash;
            return this;
        }
        public Builder setData(byte[] data) {
            this.req.data = data;
            return this;
        }
        public Builder setMode(SignatureMode mode) {
            this.req.mode = mode;
            return this;
        }
        public Builder setDeterministicSignature(boolean deterministicSignature) {
            this.req.deterministicSignature = deterministicSignature;
            return this;
        }
        public SignRequest build() {
            return this.req;
        }
    }

}
