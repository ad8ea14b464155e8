package com.sdrtouch.tools;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.concurrent.Future;

/**
 * Stand-in for com.sdrtouch.tools.UsbPermissionObtainer (not served by any registry): opens the
 * USB device through Android's UsbManager, asking the user for permission first when needed.
 * The future gives the connection, or null when permission is refused.
 */
public class UsbPermissionObtainer {
    private static final String ACTION = "com.sdrtouch.tools.USB_PERMISSION";

    public static Future<UsbDeviceConnection> obtainFdFor(Context context, final UsbDevice device) {
        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final AsyncFuture<UsbDeviceConnection> future = new AsyncFuture<>();
        if (manager.hasPermission(device)) {
            future.setDone(manager.openDevice(device));
            return future;
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                ctx.unregisterReceiver(this);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                future.setDone(granted ? manager.openDevice(device) : null);
            }
        }, new IntentFilter(ACTION));
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(ACTION),
                PendingIntent.FLAG_IMMUTABLE));
        return future;
    }
}
