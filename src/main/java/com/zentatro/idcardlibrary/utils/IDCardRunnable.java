/*
 * Reads ID cards from a serial port in a loop and passes each card's info, together with the
 * decoded photo path, to a listener. The needed order is setSerialPort, then init to open the port
 * and build an IDCardManager over its streams, then setOnIDCardInfoListener. After that, isRunning
 * is set to true and run is started on a worker thread. Clearing isRunning ends the loop after the
 * current pass, and stop then closes the port.
 */
package com.zentatro.idcardlibrary.utils;

import android_serialport_api.SerialPort;

import com.zentatro.baselibrary.utils.LogUtils;
import com.zentatro.idcardlibrary.common.IDCardManager;
import com.zentatro.idcardlibrary.entity.IDCardInfo;

import java.io.File;
import java.io.IOException;

/**
 * Description: 读取串口中的身份证数据
 */
public class IDCardRunnable implements Runnable {

    private static final String TAG = "===" + IDCardRunnable.class.getSimpleName() + "::";

    public static final String KEY_IDCARD_INFO = "info";
    public static final String KEY_IDCARD_IMAGE = "image";

    public static final int MSG_IDCARD_READ = 0X01;

    /**
     * Static and volatile, so the flag is shared by every instance and seen across threads;
     * constructing any new instance resets it to false and ends a running loop.
     */
    public static volatile boolean isRunning = false;
    private OnIDCardInfoListener mOnIDCardInfoListener;

    public void setOnIDCardInfoListener(OnIDCardInfoListener onIDCardInfoListener) {
        mOnIDCardInfoListener = onIDCardInfoListener;
    }

    private SerialPort mSerialPort;
    private IDCardManager mIdCardManager;
    private String mPath;
    private int mSpeed;

    public void setSerialPort(String path, int speed) {
        mPath = path;
        mSpeed = speed;
    }

    /**
     * After stop, mIdCardManager still wraps the closed streams, so init must be called again
     * before run is restarted.
     */
    public void stop() throws IOException {
        if (mSerialPort != null) {
            mSerialPort.getInputStream().close();
            mSerialPort.getOutputStream().close();
            mSerialPort.close();
            mSerialPort = null;
        }
        LogUtils.eTag(TAG, "stop");
    }

    public void init() throws IOException {
        // mPath must be set through setSerialPort first, or new File(null) throws a
        // NullPointerException; a port that fails to open throws IOException to the caller.
        mSerialPort = new SerialPort(new File(mPath), mSpeed, 0);
        mIdCardManager = new IDCardManager(mSerialPort.getOutputStream(), mSerialPort.getInputStream());
        LogUtils.eTag(TAG, "init:" + "路径=" + mPath + "::" + "波特率=" + mSpeed);
    }

    public IDCardRunnable() {
        isRunning = false;
    }

    @Override
    public void run() {
        // Busy loop with no pause: each pass retries straight away, whether init failed or a card
        // was just delivered.
        while (isRunning) {
            if (mIdCardManager.init()) {
                IDCardInfo info = mIdCardManager.parseIDCardData();
                if (info != null) {
                    sendMsg(info);
                } else {
                    LogUtils.eTag(TAG, "run: 读卡信息为空！");
                }
            }
        }
    }

    private void sendMsg(IDCardInfo info) {
        String path = null;
        // decodeInit runs again for every card; && skips decode when init fails, and path then
        // stays null.
        if (DecodeIDCardImage.decodeInit() && DecodeIDCardImage.decode(info.getImageByte())) {
            LogUtils.eTag(TAG, "sendMsg: avatar decode success");
            path = CopyResourceFileToExternalStorage.getImagePath();
        } else {
            LogUtils.eTag(TAG, "sendMsg: avatar decode faild");
        }
        LogUtils.eTag(TAG, "身份证信息已读取");
        // Called on the reading thread even when the photo failed, with path null; the listener
        // must be set before run, or this throws a NullPointerException.
        mOnIDCardInfoListener.onIDCardInfo(info, path);
    }
}
