/*
 * Prepares a "wltlib" folder in the root of external storage that DecodeIDCardImage points the
 * photo decoder at, and fills it with the base.dat and license.lic assets. It also gives out the
 * path of the decoded photo and can delete the photo files kept there.
 * atExternalStorageCreateWltlibDir must succeed before decoding. It checks that external storage
 * is mounted, creates the folder if it is missing, and copies each asset only when its target file
 * does not exist yet. All paths are static and are built once, when the class loads.
 */
package com.zentatro.idcardlibrary.utils;

import android.content.res.AssetManager;
import android.os.Environment;

import com.zentatro.baselibrary.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  类描述:   拷贝资源文件到外部存储
 */
public class CopyResourceFileToExternalStorage {

    private static final String TAG = "===" + CopyResourceFileToExternalStorage.class.getSimpleName() + "::";

    /**
     * Public because DecodeIDCardImage passes this folder to IDCardReaderSDK.wltInit; it is
     * resolved from the external storage root when the class loads.
     */
    public static final File imageFileDir = new File(Environment.getExternalStorageDirectory() + File.separator + "wltlib");

    /**
     * test.dat, zp.bmp and zp.wlt sit in the same folder; this class never writes them, it only
     * deletes them or hands out the zp.bmp path.
     */
    private static final File testFile = new File(imageFileDir.getAbsolutePath() + File.separator + "test.dat");  //test.dat
    private static final File zpBmpFile = new File(imageFileDir.getAbsolutePath() + File.separator + "zp.bmp");  //zp.bmp
    private static final File zpWltFile = new File(imageFileDir.getAbsolutePath() + File.separator + "zp.wlt");  //zp.wlt

    private static final String LICENSE_LIC = "license.lic";

    private static final String BASE_DAT = "base.dat";

    /** 获取照片地址 */
    public static String getImagePath() {
        // The path is returned whether or not the file exists; IDCardRunnable only uses it after
        // decode has returned true.
        return zpBmpFile.getAbsolutePath();
    }

    /** 删除照片文件 */
    public static void delteImageFile() {
        // Each exists check avoids a needless delete; the delete results are ignored, so a failed
        // delete goes unnoticed.
        if (testFile.exists()) {
            testFile.delete();
        }

        if (zpBmpFile.exists()) {
            zpBmpFile.delete();
        }

        if (zpWltFile.exists()) {
            zpWltFile.delete();
        }
    }

    /**
     功能介绍: 在外部存储创建文件夹存放资源文件
     传入参数: 资源目录
     返回参数: true 创建成功
               false 创建失败
     */
    public static boolean atExternalStorageCreateWltlibDir(AssetManager assetManager) {

        boolean initState = false;

        // 外部存储的状态是否可用
        boolean status = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // Returns false before any file is touched when external storage is not mounted.
        if (!status) {
            return false;
        }

        // 在外部存储创建文件夹存放资源文件
        File base = new File(imageFileDir.getAbsoluteFile() + File.separator + BASE_DAT);
        File license = new File(imageFileDir.getAbsoluteFile() + File.separator + LICENSE_LIC);
        try {
            if (!imageFileDir.exists()) {

                // mkdir creates only this last folder level, so the call fails and returns false
                // if any parent is missing.
                boolean isOk = imageFileDir.mkdir();
                if (!isOk) {
                    LogUtils.eTag(TAG, "atExternalStorageCreateWltlibDir: create dir fail at external storage.");
                    return false;
                }

                // In a freshly created folder both assets are copied; an IOException from either
                // one skips the rest and makes the method return false through the catch.
                copyBaseDatToExternalStorage(base, assetManager);  // 把base.dat 拷贝到外部存储
                copyLicenseLicToExternalStorage(license, assetManager); // 把license.lic 拷贝到外部存储

            } else {
                // In an existing folder only missing files are copied, so repeated calls leave
                // existing copies as they are and never refresh them.
                if (!base.exists()) {
                    copyBaseDatToExternalStorage(base, assetManager);  // 把base.dat 拷贝到外部存储
                } else {
                    LogUtils.eTag(TAG, "atExternalStorageCreateWltlibDir: copy base.dat to external storage fail.");
                }

                if (!license.exists()) {
                    copyLicenseLicToExternalStorage(license, assetManager);  // 把license.lic 拷贝到外部存储
                } else {
                    LogUtils.eTag(TAG, "atExternalStorageCreateWltlibDir: copy license.lic to external storage fail.");
                }

            }
            // Reached whenever no IOException occurred, including when both files already existed
            // and nothing was copied.
            initState = true;
        } catch (IOException e) {
            return false;
        }
        return initState;
    }

    /**
     功能介绍: 把base.dat 拷贝到外部存储
     传入参数: 目标文件, 资源目录
     返回参数: void
     */
    private static void copyBaseDatToExternalStorage(File base, AssetManager assetManager) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; writing exactly len bytes keeps the
        // last partial chunk unpadded, e.g. a 2348-byte asset is written as 1024 + 1024 + 300.
        byte[] buffer = new byte[1024];
        int len;
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(base));
        BufferedInputStream bufferedInputStream = new BufferedInputStream(assetManager.open(BASE_DAT));
        while (true) {
            len = bufferedInputStream.read(buffer);
            if (len == -1) {
                break;
            }
            bufferedOutputStream.write(buffer, 0, len);
        }
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
        bufferedInputStream.close();
    }

    /**
     功能介绍: 把license.lic 拷贝到外部存储
     传入参数: 目标文件, 资源目录
     返回参数: void
     */
    private static void copyLicenseLicToExternalStorage(File license, AssetManager assetManager) throws IOException {
        // Same chunked copy as for base.dat, reading the LICENSE_LIC asset into the given file.
        byte[] buffer = new byte[1024];
        int len;
        BufferedOutputStream bufferedOutputStream;
        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(license));
        BufferedInputStream bufferedInputStream = new BufferedInputStream(assetManager.open(LICENSE_LIC));
        while (true) {
            len = bufferedInputStream.read(buffer);
            if (len == -1) {
                break;
            }
            bufferedOutputStream.write(buffer, 0, len);
        }
        bufferedOutputStream.flush();
        bufferedInputStream.close();
        bufferedOutputStream.close();
    }
}
