/*
 * Stand-in for the DSM server (see README): an error the server answers with, and its HTTP status.
 */
package com.cysavik.dsm.standin;

public class DsmException extends Exception {
    private final int code;

    public DsmException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
