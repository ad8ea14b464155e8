/*
 * Builds a UsbDevice with one configuration, one vendor-specific interface and the given bulk
 * endpoints. It registers the device with the app's USB manager, so code that enumerates devices
 * finds it with permission already granted.
 */
package cn.com.bratetec.nzpos;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's USB: gives Robolectric's USB manager a device, with permission, holding one interface
 * with bulk endpoints at the given addresses (0x80 set: IN).
 */
public class UsbHost {

    public static UsbDevice give(Context context, int vid, int pid, int... bulkEndpoints) {
        Parcelable[] endpoints = new Parcelable[bulkEndpoints.length];
        for (int i = 0; i < bulkEndpoints.length; i++) {
            // Each endpoint is bulk, with a 64-byte max packet and interval 0; the address alone
            // sets the direction, e.g. 0x81 is IN and 0x01 OUT.
            endpoints[i] = new UsbEndpoint(bulkEndpoints[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        }
        UsbInterface intf = new UsbInterface(0, 0, "usb", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(endpoints);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[]{intf});
        // The device name is built from vid and pid as four lower-case hex digits each, e.g. vid
        // 0x1234 and pid 0xABCD give /dev/bus/usb/1234/abcd.
        UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/%04x/%04x", vid, pid), vid, pid, 0, 0, 0,
                "maker", "usb", "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The true grants permission, so the app can open the device without asking.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
