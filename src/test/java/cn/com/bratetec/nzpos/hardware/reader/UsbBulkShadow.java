/*
 * Stands in for UsbDeviceConnection bulk transfers. An OUT transfer is appended to the static sent
 * log; an IN transfer takes the next byte array from a queue and copies it whole into the caller's
 * buffer. With card unset, IN draws from the static answers queue that tests fill beforehand. With
 * card set, each connection fills its own replies queue as commands arrive, so the answers follow
 * the commands actually sent.
 */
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

/**
 * USB 打印机和读卡器: 记下批量 OUT 的字节, 批量 IN 交出排队的应答 (无应答时等到超时);
 * 给了 card 时 (StartApp) 像插着的模块一样按收到的命令应答, 找卡时交出这张卡
 */
@Implements(UsbDeviceConnection.class)
public class UsbBulkShadow extends ShadowUsbDeviceConnection {
    /**
     * Shared by every connection and never cleared here; tests reset it themselves.
     */
    public static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * Read only while card is null.
     */
    static final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    public static byte[] card;
    /**
     * Kept per connection, so emulated replies never cross between connections.
     */
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] b, int off, int len, int timeout) {
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            sent.write(b, off, len);
            // Only frames longer than 8 bytes are parsed, so offset 8 exists; 0xAA is the first
            // header byte, the command sits at offset 7 after header and length, and its parameter
            // at offset 8.
            if (card != null && len > 8 && b[off] == (byte) 0xAA) {
                if (b[off + 7] == 0x10 || b[off + 7] == 0x11) {
                    replies.add(IdCardFrames.ok());
                } else if (b[off + 7] == 0x20 && b[off + 8] == 1) {
                    // The whole card array, holding the find, select and read answers together,
                    // goes out as one reply to the find; select and read queue nothing of their
                    // own.
                    replies.add(card);
                }
            }
            return len;
        }
        try {
            // No reply within the caller's timeout gives -1, the failure value of a bulk transfer.
            byte[] a = (card != null ? replies : answers).poll(timeout, TimeUnit.MILLISECONDS);
            if (a == null) {
                return -1;
            }
            // The buffer must hold the whole answer from off onward; an answer is never split
            // across transfers.
            System.arraycopy(a, 0, b, off, a.length);
            return a.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] b, int len, int timeout) {
        return bulkTransfer(ep, b, 0, len, timeout);
    }
}
