/*
 * Opens a USB card reader found by vendor and product id, claims its first interface, and wraps
 * its bulk IN and OUT endpoints as streams for an IDCardManager, which carries the protocol. The
 * constructor throws IDCardException when the device, the permission or the connection is missing,
 * and it also copies the files the photo decoder needs. getIDCardMsg reads a card and replaces its
 * raw photo with the decoded image file.
 */
package com.zentatro.idcardlibrary.utils;

import android.app.Activity;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.zentatro.baselibrary.utils.UsbUtils;
import com.zentatro.idcardlibrary.common.IDCardException;
import com.zentatro.idcardlibrary.common.IDCardManager;
import com.zentatro.idcardlibrary.entity.IDCardInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * USB 二代证阅读器: 协议同串口模块 (IDCardManager), 帧经批量端点收发
 */
public class USBIDCardManager {

    /**
     * Vendor and product ids passed to UsbUtils.getDev to find the reader.
     */
    private static final int VID = 0x0400;
    private static final int PID = 0xC35A;
    /** 批量传输超时 (ms), 读卡约需 1 秒 */
    private static final int TIMEOUT = 3000;

    private final IDCardManager mManager;

    public USBIDCardManager(Activity context) throws IDCardException {
        UsbDevice device = UsbUtils.getDev(VID, PID);
        if (device == null || !UsbUtils.checkUsbPermission(device)) {
            throw new IDCardException("未找到USB身份证阅读器或没有权限");
        }
        final UsbDeviceConnection conn = UsbUtils.getUsbManager().openDevice(device);
        if (conn == null) {
            throw new IDCardException("打开USB身份证阅读器失败");
        }
        UsbInterface intf = device.getInterface(0);
        // Passing true lets Android detach a kernel driver that holds the interface.
        conn.claimInterface(intf, true);
        final UsbEndpoint bulkIn = UsbUtils.getBulkEndpoint(intf, UsbConstants.USB_DIR_IN);
        final UsbEndpoint bulkOut = UsbUtils.getBulkEndpoint(intf, UsbConstants.USB_DIR_OUT);
        mManager = new IDCardManager(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Single bytes go through the array overload, one bulk transfer each.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // A negative result from bulkTransfer means the transfer failed or timed out.
                if (conn.bulkTransfer(bulkOut, b, off, len, TIMEOUT) < 0) {
                    throw new IOException("USB写失败");
                }
            }
        }, new InputStream() {
            // 一次批量读入的数据, 逐字节交出
            private final byte[] mBuf = new byte[2048];
            private int mPos;
            private int mCount;

            @Override
            public int read() throws IOException {
                // Only read() is overridden, so IDCardManager's array reads pass byte by byte
                // through this buffer, and a new transfer starts only once the buffer is drained.
                if (mPos == mCount) {
                    mPos = 0;
                    // A failed transfer's negative count is clamped to 0, so it falls into the
                    // empty case below.
                    mCount = Math.max(0, conn.bulkTransfer(bulkIn, mBuf, 0, mBuf.length, TIMEOUT));
                    if (mCount == 0) {
                        throw new IOException("USB读为空");
                    }
                }
                return mBuf[mPos++] & 0xFF;
            }
        });
        // 照片解码要用的 base.dat, license.lic
        CopyResourceFileToExternalStorage.atExternalStorageCreateWltlibDir(context.getAssets());
    }

    /** SAM 状态, 0x90 为正常 */
    public int SDT_GetSAMStatus() {
        // Returns the raw status byte from command, or -1 when the USB transfer fails.
        return mManager.command(0x11, 0xFF);
    }

    public int SDT_ResetSAM() {
        return mManager.command(0x10, 0xFF);
    }

    /** 读卡, 照片解码为图片 (解码不成为 null); 没读到卡抛出 IDCardException */
    public IDCardInfo getIDCardMsg() throws IDCardException {
        // Null covers both "no card" and any failed step inside parseIDCardData.
        IDCardInfo info = mManager.parseIDCardData();
        if (info == null) {
            throw new IDCardException("没有读到身份证");
        }
        byte[] image = null;
        // Decoding runs only after decodeInit succeeds; on success the image is read back from the
        // fixed path that getImagePath gives.
        if (DecodeIDCardImage.decodeInit() && DecodeIDCardImage.decode(info.getImageByte())) {
            try (RandomAccessFile f = new RandomAccessFile(CopyResourceFileToExternalStorage.getImagePath(), "r")) {
                image = new byte[(int) f.length()];
                f.readFully(image);
            } catch (IOException e) {
                throw new IDCardException("读照片失败", e);
            }
        }
        // When decoding does not succeed, the raw photo is dropped and imageByte becomes null.
        info.setImageByte(image);
        return info;
    }
}
