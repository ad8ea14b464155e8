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

    public static boolean isRunning = false;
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
        mSerialPort = new SerialPort(new File(mPath), mSpeed, 0);
        mIdCardManager = new IDCardManager(mSerialPort.getOutputStream(), mSerialPort.getInputStream());
        LogUtils.eTag(TAG, "init:" + "路径=" + mPath + "::" + "波特率=" + mSpeed);
    }

    public IDCardRunnable() {
        isRunning = false;
    }

    @Override
    public void run() {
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
        StringBuilder sb = new StringBuilder();
        sb.append("姓名: " + info.getName()).append(String.format("\r\n"));
        sb.append("性别: " + info.getSex()).append(String.format("\r\n"));
        sb.append("民族: " + info.getNation()).append(String.format("\r\n"));
        sb.append("出生: " + info.getBirthday()).append(String.format("\r\n"));
        sb.append("住址: " + info.getAddress()).append(String.format("\r\n"));
        sb.append("公民身份号码: " + info.getIdNumber()).append(String.format("\r\n"));
        sb.append("签发机关: " + info.getSign()).append(String.format("\r\n"));
        sb.append("有效期起始日期: " + info.getStartDate()).append(String.format("\r\n"));
        sb.append("有效期截止日期: " + info.getEndDate()).append(String.format("\r\n"));
        sb.append("最新住址: " + info.getNewAddress()).append(String.format("\r\n"));
        sb.append("头像: " + new String(info.getImageByte())).append(String.format("\r\n"));
        String path = null;
        if (DecodeIDCardImage.decodeInit() && DecodeIDCardImage.decode(info.getImageByte())) {
            LogUtils.eTag(TAG, "sendMsg: avatar decode success");
            path = CopyResourceFileToExternalStorage.getImagePath();
        } else {
            LogUtils.eTag(TAG, "sendMsg: avatar decode faild");
        }
        LogUtils.eTag(TAG, "身份证信息: " + sb.toString() + "\n ");
        mOnIDCardInfoListener.onIDCardInfo(info, path);
    }
}
