/*
 * Stand-in for the Gprinter SDK's GpCom (not served): the result codes openPort answers with,
 * as ordinals.
 */
package com.gprinter.command;

public class GpCom {
    public enum ERROR_CODE {
        SUCCESS, FAILED, DEVICE_ALREADY_OPEN
    }
}
