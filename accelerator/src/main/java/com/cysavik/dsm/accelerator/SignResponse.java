/*
 * Holds the outcome of a sign call: the signature bytes and the key id. The package-private
 * constructor fills both from a CBOR map, and the public no-argument constructor leaves both null.
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

public class SignResponse {
    private String kid;
    private byte[] signature;

    public SignResponse () {
        this.kid = null;
        this.signature = null;
    }

    public byte[] getSignature() {
        return signature;
    }

    public String getKid() {
        return kid;
    }

    /**
     * "signature" and "kid" must both be present. A missing kid throws NullPointerException at
     * toString().
     */
    SignResponse(DataItem item) {
        // An item that is not a CBOR map fails this cast with ClassCastException, and a missing
        // "signature" entry fails getBytes with NullPointerException.
        Map map = (Map) item;
        this.signature = ((ByteString) map.get(new UnicodeString("signature"))).getBytes();
        this.kid = map.get(new UnicodeString("kid")).toString();
    }
}
