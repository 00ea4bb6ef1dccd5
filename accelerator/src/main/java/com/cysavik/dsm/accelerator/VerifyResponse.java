package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * Response Msg for `verify` API
 *
 */
public class VerifyResponse {
    private Boolean result = null;

    /**
     * Converts a CBOR {@link DataItem} into a {@code VerifyResponse} object.
     * <p>
     * This constructor expects a CBOR map structure containing a key "result",
     * which holds a simple value representing the verification result.
     * If the input is not a map or the required field is missing,
     * an {@link IllegalArgumentException} is thrown.
     *
     * @param response The CBOR {@link DataItem} representing the verification result.
     * @throws IllegalArgumentException If the {@code DataItem} is not a {@code Map}
     *                                  or is missing the "result" field.
     */
    public VerifyResponse(DataItem response) {
        if (response instanceof Map) {
            Map responseMap = (Map) response;
            // A result that is not a CBOR simple value causes a ClassCastException rather than an
            // IllegalArgumentException.
            SimpleValue valueItem = (SimpleValue) responseMap.get(new UnicodeString("result"));
            if (valueItem == null) {
                throw new IllegalArgumentException("Missing 'result' field in the map");
            }
            String result = valueItem.getSimpleValueType().name();

            if (result != null) {
                // Only the simple value TRUE maps to true. FALSE, NULL and UNDEFINED all map to
                // false.
                this.result = result.equalsIgnoreCase("TRUE");
            } else {
                throw new IllegalArgumentException("Missing 'result' field in the map");
            }
        } else {
            throw new IllegalArgumentException("Invalid DataItem type for VerifyResponse");
        }
    }

    /**
     * Never null once constructed, because the constructor either sets the result or throws.
     */
    public Boolean getResult() { return this.result; }

}
