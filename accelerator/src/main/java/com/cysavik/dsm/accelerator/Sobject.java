/*
 * Builds a stored-object summary from one list_keys reply entry, reading kid, name and obj_type as
 * text strings.
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

public class Sobject {
    Kid kid;
    String name;
    ObjectType objType;

    public Kid getKid() {
        return kid;
    }

    public String getName() {
        return name;
    }

    public ObjectType getObjType() {
        return objType;
    }

    Sobject(DataItem item) {
        Map map = (Map) item;
        this.kid = new Kid(((UnicodeString) map.get(new UnicodeString("kid"))).getString());
        this.name = ((UnicodeString) map.get(new UnicodeString("name"))).getString();
        // valueOf needs an exact constant name such as "AES"; other text, including lowercase,
        // throws IllegalArgumentException, and a missing obj_type makes getString throw
        // NullPointerException.
        this.objType =
                ObjectType.valueOf(
                        ((UnicodeString) map.get(new UnicodeString("obj_type"))).getString());
    }
}
