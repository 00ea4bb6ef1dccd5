/*
 * Reads the "plain" byte string out of a decrypt_data reply map.
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

public class DecryptResponse {
    private byte[] plain;

    public byte[] getPlain() {
        return plain;
    }

    DecryptResponse(DataItem item) {
        Map map = (Map) item;
        // A reply without "plain" fails here with NullPointerException instead of leaving plain
        // null.
        this.plain = ((ByteString) map.get(new UnicodeString("plain"))).getBytes();
    }
}
