/*
 * Builds the argument map for the "list_keys" call; its only parameter is an optional name filter
 * set through a chained Builder.
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;

public class ListSobjectsParams {
    private String name;

    DataItem toDataItem() {
        MapBuilder<CborBuilder> builder = new CborBuilder().addMap();
        // The "name" entry is written unconditionally, including when no name was set, as in
        // DSMAccelerator.listKeys.
        builder.put("name", name);
        return builder.end().build().get(0);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * build returns this single instance, so later setName calls on the same Builder change
         * it.
         */
        private ListSobjectsParams req = new ListSobjectsParams();

        Builder() {
        }

        public Builder setName(String name) {
            this.req.name = name;
            return this;
        }


        public ListSobjectsParams build() {
            return this.req;
        }
    }

}
