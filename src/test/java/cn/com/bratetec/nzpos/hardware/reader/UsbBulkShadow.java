package cn.com.bratetec.nzpos.hardware.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** USB 读卡器: 记下批量 OUT 的帧, 批量 IN 交出排队的应答 (无应答时等到超时) */
@Implements(UsbDeviceConnection.class)
public class UsbBulkShadow extends ShadowUsbDeviceConnection {
    static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    static final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] b, int off, int len, int timeout) {
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            sent.write(b, off, len);
            return len;
        }
        try {
            byte[] a = answers.poll(timeout, TimeUnit.MILLISECONDS);
            if (a == null) {
                return -1;
            }
            System.arraycopy(a, 0, b, off, a.length);
            return a.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
