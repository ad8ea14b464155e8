/*
 * USB host helpers built on one UsbManager, fetched in a static initializer, so the class must not
 * be loaded before Utils.init. Devices are matched by vendor and product id, either from a single
 * pair or as the first match from a list of pairs. Permission is checked and, when missing,
 * requested with a broadcast PendingIntent. getBulkEndpoint picks a transfer endpoint from an
 * interface.
 */
package com.zentatro.baselibrary.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Iterator;

public class UsbUtils {
    private static final String TAG = "===" + UsbUtils.class.getSimpleName() + "::";
    private static UsbManager mUsbManager;

    static {
        mUsbManager = (UsbManager) Utils.getContext().getSystemService(Context.USB_SERVICE);
    }

    public static UsbManager getUsbManager() {
        return mUsbManager;
    }

    private static Iterator<UsbDevice> getUsbDevices() {
        return mUsbManager.getDeviceList().values().iterator();
    }

    public static boolean checkUsbPermission(UsbDevice usbDevice) {
        boolean hasPermission = false;
        Context context = Utils.getContext();
        // The intent's action is the package name, so the user's answer arrives as a broadcast
        // with that action and only a receiver listening for it will see it.
        Intent intent = new Intent(context.getApplicationInfo().packageName);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, 0);
        // The return value reflects only the current state. When it is false, the request proceeds
        // asynchronously and the method still returns false.
        hasPermission = mUsbManager.hasPermission(usbDevice);
        if (!hasPermission) {
            LogUtils.eTag(TAG, "没有USB权限");
            mUsbManager.requestPermission(usbDevice, pendingIntent);
        }
        return hasPermission;
    }

    public static UsbDevice getConnDev(int[][] vidPidArray) {
        UsbDevice usbDevice = null;
        if (null == vidPidArray) {
            LogUtils.eTag(TAG, "请设置vidPid");
            return null;
        } else {
            // Pairs are tried in array order and the first attached match wins, so each pair needs
            // at least two ints, vid then pid. With {{0x1234,1},{0x5678,2}} and only the second
            // device attached, the first pass returns null and the second returns that device.
            for (int[] vidPid : vidPidArray) {
                usbDevice = getDev(vidPid[0], vidPid[1]);
                if (null != usbDevice) {
                    break;
                }
            }
        }
        return usbDevice;
    }

    public static UsbDevice getDev(int vid, int pid) {
        Iterator<UsbDevice> usbDeviceIterator = getUsbDevices();
        while (usbDeviceIterator.hasNext()) {
            UsbDevice usbDevice = usbDeviceIterator.next();
            LogUtils.eTag(TAG, "usb device", "vid=" + usbDevice.getVendorId(), "pid=" + usbDevice.getProductId());
            if (vid == usbDevice.getVendorId() && pid == usbDevice.getProductId()) {
                return usbDevice;
            }
        }
        return null;
    }

    /**
     * 接口上给定方向（UsbConstants.USB_DIR_IN / USB_DIR_OUT）的第一个批量端点，没有时为 null
     */
    public static UsbEndpoint getBulkEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }
}
