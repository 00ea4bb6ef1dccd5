/*
 * Wraps a key identifier string; toString returns it unchanged and is what requests serialize
 * under "kid".
 */
package com.cysavik.dsm.accelerator;

public class Kid {
    private String uuid;

    public Kid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return this.uuid;
    }
}
