/*
 * Stand-in for the Gprinter SDK's print service (not served): a bound service that opens the USB
 * printer named by the port parameters, writes sendEscCommand data to its bulk OUT endpoint, and
 * answers with the broadcasts its clients wait for: "action.connect.status" (5 connected, 0 not),
 * "action.device.real.status" (0 normal, 1 offline) and, when a job ends with the status query,
 * "action.device.receipt.response".
 */
package com.gprinter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;

public class GpPrintService extends Service {
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;

    private final GpService.Stub mBinder = new GpService.Stub() {
        @Override
        public int openPort(int printerId, int portType, String deviceName, int portNumber) {
            synchronized (GpPrintService.this) {
                if (mConnection != null) {
                    return GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN.ordinal();
                }
                UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
                // portType and portNumber are ignored here, and only a USB device is looked up by
                // name; the Gprinter service also opens Ethernet and Bluetooth ports by type.
                UsbDevice dev = deviceName == null ? null : manager.getDeviceList().get(deviceName);
                if (dev != null && manager.hasPermission(dev)) {
                    open(manager, dev);
                }
                connectStatus(printerId, mConnection != null ? 5 : 0);
                return (mConnection != null ? GpCom.ERROR_CODE.SUCCESS : GpCom.ERROR_CODE.FAILED).ordinal();
            }
        }

        @Override
        public void closePort(int printerId) {
            synchronized (GpPrintService.this) {
                if (mConnection != null) {
                    mConnection.releaseInterface(mInterface);
                    mConnection.close();
                    mConnection = null;
                    connectStatus(printerId, 0);
                }
            }
        }

        @Override
        public int getPrinterConnectStatus(int printerId) {
            return mConnection != null ? 3 : 0;
        }

        @Override
        public int queryPrinterStatus(int printerId, int timeout, int requestCode) {
            Intent intent = new Intent("action.device.real.status");
            intent.putExtra("printer.request_code", requestCode);
            // The printer is never asked here and timeout is ignored, so the status is 0 or 1 from
            // the connection alone; the Gprinter service reports the printer's own status bits,
            // such as paper out.
            intent.putExtra("action.printer.real.status", mConnection != null ? 0 : 1);
            intent.putExtra("printer.id", printerId);
            sendBroadcast(intent);
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public int sendEscCommand(int printerId, String b64) {
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            synchronized (GpPrintService.this) {
                if (mConnection == null || mConnection.bulkTransfer(mOut, data, data.length, 3000) < 0) {
                    return GpCom.ERROR_CODE.FAILED.ordinal();
                }
            }
            // A job ending with the status query (DLE EOT 1) is a receipt: report it done.
            int n = data.length;
            if (n >= 3 && data[n - 3] == 0x10 && data[n - 2] == 0x04 && data[n - 1] == 0x01) {
                Intent intent = new Intent("action.device.receipt.response");
                intent.putExtra("printer.id", printerId);
                sendBroadcast(intent);
            }
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }
    };

    private void open(UsbManager manager, UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface intf = dev.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection conn = manager.openDevice(dev);
                    if (conn != null && conn.claimInterface(intf, true)) {
                        mConnection = conn;
                        mInterface = intf;
                        mOut = ep;
                    }
                    return;
                }
            }
        }
    }

    private void connectStatus(int printerId, int status) {
        Intent intent = new Intent("action.connect.status");
        intent.putExtra("connect.status", status);
        intent.putExtra("printer.id", printerId);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
