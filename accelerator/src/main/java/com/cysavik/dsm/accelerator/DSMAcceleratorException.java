/*
 * Checked error raised by DSMAccelerator; its constructor is package-private, so only classes in
 * this package create it.
 */
package com.cysavik.dsm.accelerator;

public class DSMAcceleratorException extends Exception {
    DSMAcceleratorException(String msg) {
        super(msg);
    }
}
