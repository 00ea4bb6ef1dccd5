/*
 * Adds a standalone CBOR encoding to RsaSignaturePadding. Without PSS it produces a map whose
 * "PKCS1_V15" key holds a null byte array. With PSS it nests the "mgf" and "mgf1" levels only as
 * far as they are set, and writes the hash by its enum constant name.
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;

public class SignatureMode extends RsaSignaturePadding {


    DataItem toDataItem() {
        MapBuilder<CborBuilder> builder = new CborBuilder().addMap();
        if(getPSS()==null){
            // The cast picks the byte[] overload of put, since a bare null would match several put
            // overloads.
            builder.put("PKCS1_V15",(byte[])null);
        }
        if(getPSS()!=null){
            MapBuilder<MapBuilder<CborBuilder>> pss = builder.putMap("PSS");
            if(getPSS().getMgf()!=null){
                MapBuilder<MapBuilder<MapBuilder<CborBuilder>>> mgfBuilder = pss.putMap("mgf");
                if(getPSS().getMgf().getMgf1()!=null){
                    MapBuilder<MapBuilder<MapBuilder<MapBuilder<CborBuilder>>>> mgf1 = mgfBuilder.putMap("mgf1");
                    if(getPSS().getMgf().getMgf1().getHash()!=null){
                        mgf1.put("hash",getPSS().getMgf().getMgf1().getHash().toString());
                    }
                    mgf1.end();
                }
                mgfBuilder.end();
            }
            pss.end();
        }
        return builder.end().build().get(0);
    }
}
