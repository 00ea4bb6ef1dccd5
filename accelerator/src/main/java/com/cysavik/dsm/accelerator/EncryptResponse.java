/*
 * Unpacks an encrypt_data reply map. The ciphertext is required, while IV and tag are copied only
 * when their keys are present, so their getters return null otherwise.
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

public class EncryptResponse {
    private byte[] cipher;
    private byte[] iv;
    private byte[] tag;

    public byte[] getCipher() {
        return cipher;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getTag() {
        return tag;
    }

    EncryptResponse(DataItem item) {
        Map map = (Map) item;
        // A missing "cipher" entry makes getBytes throw NullPointerException.
        this.cipher = ((ByteString) map.get(new UnicodeString("cipher"))).getBytes();
        UnicodeString iv = new UnicodeString("iv");
        // Checking the key set first keeps an absent IV from reaching getBytes as null.
        if (map.getKeys().contains(iv)) {
            this.iv = ((ByteString) map.get(iv)).getBytes();
        }
        UnicodeString tag = new UnicodeString("tag");
        if (map.getKeys().contains(tag)) {
            this.tag = ((ByteString) map.get(tag)).getBytes();
        }
    }
}
