package com.bit.rfid.shadow;

import com.bit.rfid.CException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/**
 * Stand-in for CException's native picc_strerror (the reader's JNI library): the message names
 * the CException constant of the code, e.g. "ESEARCH (-30)".
 */
@Implements(CException.class)
public class ShadowCException {

    @Implementation
    protected static String picc_strerror(int code) {
        for (Field f : CException.class.getFields()) {
            try {
                if (f.getType() == int.class && f.getInt(null) == code) {
                    return f.getName() + " (" + code + ")";
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return "error " + code;
    }
}
