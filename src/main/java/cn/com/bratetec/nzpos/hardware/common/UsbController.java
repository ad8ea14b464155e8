/*
 * Single shared helper for USB printers. init stores the application context, UsbManager and
 * result Handler, and must run before anything else. getPermission registers the broadcast
 * receiver on first use and asks the system for access. The receiver reports the user's answer to
 * the Handler. Sending and receiving open the device lazily and keep one connection, swapping it
 * when a different device is used. Connection state changes only inside synchronized methods.
 */
package cn.com.bratetec.nzpos.hardware.common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.zentatro.baselibrary.utils.UsbUtils;

import java.io.UnsupportedEncodingException;

/**
 * USB 打印机控制：按 vid/pid 找设备、申请权限（结果经 Handler 发回：what 0 已授权，1 被拒绝）、
 * 打开设备并向其 bulk OUT 端点发送数据。各打印机共用一个实例。
 */
public class UsbController {
    private static final String ACTION_USB_PERMISSION = "cn.com.bratetec.nzpos.USB_PERMISSION";
    /**
     * Bulk OUT timeout in milliseconds; revByte uses its own 100 ms.
     */
    private static final int TIMEOUT = 3000;
    private static UsbController sController;

    private Context mContext;
    private UsbManager mUsbManager;
    private Handler mHandler;
    private boolean mReceiverRegistered;

    // 当前打开的设备
    private UsbDevice mOpenDev;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;
    private UsbEndpoint mIn;

    /**
     * Ignores other actions and does nothing until init has supplied a Handler.
     */
    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction()) && mHandler != null) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                mHandler.obtainMessage(granted ? 0 : 1).sendToTarget();
            }
        }
    };

    private UsbController() {
    }

    public static synchronized UsbController getController() {
        if (sController == null) {
            sController = new UsbController();
        }
        return sController;
    }

    public void init(Context context, Handler handler) {
        // The application context is kept so the singleton does not hold an Activity.
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mHandler = handler;
    }

    public UsbDevice getDev(int vid, int pid) {
        return UsbUtils.getDev(vid, pid);
    }

    public boolean isHasPermission(UsbDevice dev) {
        return mUsbManager.hasPermission(dev);
    }

    public void getPermission(UsbDevice dev) {
        // The receiver is registered once, on the first permission request.
        if (!mReceiverRegistered) {
            mReceiverRegistered = true;
            mContext.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        }
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        mUsbManager.requestPermission(dev, pi);
    }

    /**
     * 打开设备并认领带 bulk OUT 端点的接口；已打开同一设备时直接返回
     */
    private synchronized boolean open(UsbDevice dev) {
        // Reusing the open connection avoids reclaiming the interface on every send to the same
        // printer.
        if (mConnection != null && dev.equals(mOpenDev)) {
            return true;
        }
        // Only one device is open at a time; switching devices closes the old connection first.
        close();
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface intf = dev.getInterface(i);
            // The first interface with a bulk OUT endpoint is used; interfaces without one are
            // skipped.
            UsbEndpoint out = UsbUtils.getBulkEndpoint(intf, UsbConstants.USB_DIR_OUT);
            if (out == null) {
                continue;
            }
            UsbDeviceConnection conn = mUsbManager.openDevice(dev);
            if (conn == null) {
                return false;
            }
            // force = true lets the claim take the interface from a kernel driver. A failed claim
            // closes the new connection, so nothing is leaked.
            if (!conn.claimInterface(intf, true)) {
                conn.close();
                return false;
            }
            mOpenDev = dev;
            mConnection = conn;
            mInterface = intf;
            mOut = out;
            // May be null; revByte checks for this.
            mIn = UsbUtils.getBulkEndpoint(intf, UsbConstants.USB_DIR_IN);
            return true;
        }
        // Reached when no interface has a bulk OUT endpoint.
        return false;
    }

    /**
     * Safe to call when nothing is open; it always leaves every connection field null.
     */
    public synchronized void close() {
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
        mConnection = null;
        mOpenDev = null;
        mInterface = null;
        mOut = null;
        mIn = null;
    }

    /**
     * @return 发送的字节数，失败时小于 0
     */
    public synchronized int sendByte(byte[] data, UsbDevice dev) {
        if (!open(dev)) {
            return -1;
        }
        // Returns bulkTransfer's count or its negative error. A call holds the lock for up to
        // TIMEOUT, which blocks other sends and close.
        return mConnection.bulkTransfer(mOut, data, data.length, TIMEOUT);
    }

    /**
     * 按给定编码发送一行文字（末尾加换行）
     */
    public int sendMsg(String msg, String charset, UsbDevice dev) {
        try {
            // The newline is added before encoding. "abc" in GBK sends 4 bytes. An unknown charset
            // returns -1 without touching the device.
            return sendByte((msg + "\n").getBytes(charset), dev);
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }

    /**
     * 读走打印机发回的数据（清空其缓存），设备没有 IN 端点时返回 -1
     */
    public synchronized int revByte(UsbDevice dev) {
        if (!open(dev) || mIn == null) {
            return -1;
        }
        // Reads at most one packet per call; callers loop if more data may be waiting.
        byte[] buf = new byte[mIn.getMaxPacketSize()];
        return mConnection.bulkTransfer(mIn, buf, buf.length, 100);
    }

    /**
     * 钱箱脉冲：ESC p 0 t1 t2
     */
    public int openCashBox(UsbDevice dev) {
        return sendByte(new byte[]{0x1B, 0x70, 0x00, 0x3C, (byte) 0xFF}, dev);
    }
}
