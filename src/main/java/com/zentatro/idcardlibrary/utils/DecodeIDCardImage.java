/*
 * Wraps the native IDCReaderSDK calls that turn the photo bytes read from a card into an image.
 * decodeInit points the SDK at the wltlib folder, and decode then hands the SDK the photo bytes.
 * Both return false without calling the SDK when external storage is not mounted.
 */
package com.zentatro.idcardlibrary.utils;

import android.os.Environment;

import com.ivsign.android.IDCReader.IDCReaderSDK;

/**
 *  类描述:   解码 wlt图像
 */
public class DecodeIDCardImage {

    public final static byte[] LIC_DATA = new byte[]{ // lic数据
            (byte) 0X00, (byte) 0X00, (byte) 0X00, (byte) 0X00,
            (byte) 0X00, (byte) 0X00, (byte) 0X00, (byte) 0X00,
            (byte) 0X00, (byte) 0X00, (byte) 0X00, (byte) 0X00,};

    /**
     功能介绍: 解码初始化
     传入参数:
     返回参数: boolean
     */
    public static boolean decodeInit() {
        // 初始化解码sdk
        /* 外部存储的状态是否可用 */
        boolean sdStatus = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdStatus) {
            int i = IDCReaderSDK.wltInit(CopyResourceFileToExternalStorage.imageFileDir.getAbsolutePath());
            // Only a return code of 0 from wltInit counts as success.
            return i == 0;
        }
        return false;
    }

    /**
     功能介绍: 解码
     传入参数: bytes   字节数组
     返回参数: boolean
     */
    public static boolean decode(byte[] bytes) {
        // 解码
        int flag = -1;
        /* 外部存储的状态是否可用 */
        boolean sdStatus = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdStatus) {
            // LIC_DATA is passed unchanged as the second argument on every decode.
            flag = IDCReaderSDK.wltGetBMP(bytes, LIC_DATA);
        }
        // flag starts at -1, so unmounted storage gives false; only a return of 1 from wltGetBMP
        // counts as success.
        return flag == 1;
    }
}
