/*
 * Prepares a 232.COM till for a test. It points the serial port folder at a given directory and
 * marks the named ports as present. It also empties HardwareProvider's device map, so the till's
 * devices are created anew and a test can put its own devices into the returned live map.
 */
package cn.com.bratetec.nzpos.activity;

import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.HardwareProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The host for a 232.COM till: its customer display (ttyS1), printer (ttyS4) and ID-card module
 * (ttyS3) are serial ports, files in a folder for the SerialPort stand-in; none connected yet.
 */
final class SerialTill {

    /** Returns the provider's devices by kind, for a test to put its own. */
    static Map<String, HD<?, ?>> give(File folder, String... ports) throws Exception {
        System.setProperty("serialport.dir", folder.getPath());
        AppConfig.MODEL = "232.COM";
        for (String port : ports) {
            // Only ports with an .in file can connect, so a port left out of the list is one whose
            // device fails to connect.
            new File(folder, port + ".in").createNewFile();
        }
        // HardwareProvider keeps its devices for the process; a new till starts with none.
        Field devices = HardwareProvider.class.getDeclaredField("hardwares");
        devices.setAccessible(true);
        Map<String, HD<?, ?>> map = (Map<String, HD<?, ?>>) devices.get(HardwareProvider.getProvider());
        map.clear();
        return map;
    }
}
