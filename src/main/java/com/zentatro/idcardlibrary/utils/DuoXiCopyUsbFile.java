/*
 * Copies base.dat and license.lic from the library's raw resources into the app's internal files
 * directory on a ThreadPool task, and deletes the photo files kept there. copy only looks at
 * base.dat when deciding whether to queue the work. The queued setBmpDecodeEnv checks each file
 * again and copies whichever is missing. Its boolean result is dropped, so a failure shows up only
 * in the log. The static files are resolved through Utils.getContext() when the class loads.
 */
package com.zentatro.idcardlibrary.utils;

import android.content.Context;

import com.zentatro.baselibrary.utils.LogUtils;
import com.zentatro.baselibrary.utils.ThreadPool;
import com.zentatro.baselibrary.utils.Utils;
import com.zentatro.idcardlibrary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Description: 拷贝 base.dat 和 license.lic 文件到手机的内部存储
 */
public class DuoXiCopyUsbFile {

    private static final String TAG = "===" + DuoXiCopyUsbFile.class.getSimpleName() + "::";

    /**
     * Evaluated during class initialization, so Utils.getContext() must already return a context
     * the first time this class is touched.
     */
    private static final File sFilesDir = Utils.getContext().getFilesDir();

    private static final File testFile = new File(sFilesDir.getAbsolutePath() + File.separator + "test.dat");  //test.dat
    private static final File zpBmpFile = new File(sFilesDir.getAbsolutePath() + File.separator + "zp.bmp");  //zp.bmp
    private static final File zpWltFile = new File(sFilesDir.getAbsolutePath() + File.separator + "zp.wlt");  //zp.wlt

    public static void copy(){
        final File file = new File(sFilesDir.getAbsolutePath() + "/base.dat");
        // Only queues work when base.dat is absent; the task checks each file again, so a
        // duplicate queued task skips files that are already present.
        if (!file.exists()) {  // base.dat 不存在时才拷贝, 避免多次拷贝
            ThreadPool.getInstantiation().addTask(new Runnable() {
                @Override
                public void run() {
                    // The success flag is discarded here; failures are only logged inside
                    // setBmpDecodeEnv.
                    setBmpDecodeEnv();
                }
            });
        }
    }

    /**
     功能介绍: 设置解码环境(把base.dat和license.lic拷贝到内部存储中)
     传入参数:
     返回参数: boolean
     */
    private static boolean setBmpDecodeEnv() {

        Context context = Utils.getContext();

        String fileDir = sFilesDir.getAbsolutePath();

        // 一. 拷贝 base.dat
        try {
            String filePath = fileDir + "/base.dat";
            File f = new File(fileDir);
            // Creates the files directory if it does not exist; the mkdir result is not checked,
            // so a failure surfaces as an exception when the output stream opens.
            if (!f.exists()) {
                f.mkdir();
            }
            // An existing base.dat is never overwritten or compared with the resource.
            if (!new File(filePath).exists()) {
                InputStream localInputStream = context.getResources().openRawResource(R.raw.base);
                FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                byte[] arrayOfByte = new byte[8192];
                int i;
                // Copies in 8192-byte chunks until read returns -1 at the end of the resource.
                while ((i = localInputStream.read(arrayOfByte)) > 0) {
                    fileOutputStream.write(arrayOfByte, 0, i);
                }
                fileOutputStream.close();
                localInputStream.close();
            }
        } catch (Exception e) {
            LogUtils.eTag(TAG, "复制 base.dat文件失败!" + e.getMessage());
            // A base.dat failure returns before license.lic is tried at all.
            return false;
        }

        // 二. 拷贝 license.lic
        try {
            String filePath = fileDir + "/license.lic";
            File f = new File(fileDir);
            if (!f.exists()) {
                f.mkdir();
            }
            // Same copy steps as for base.dat, reading R.raw.license, with its own catch and log
            // message.
            if (!new File(filePath).exists()) {
                InputStream localInputStream = context.getResources().openRawResource(R.raw.license);
                FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                byte[] arrayOfByte = new byte[8192];
                int i;
                while ((i = localInputStream.read(arrayOfByte)) > 0) {
                    fileOutputStream.write(arrayOfByte, 0, i);
                }

                fileOutputStream.close();
                localInputStream.close();
            }
        } catch (Exception e) {
            LogUtils.eTag(TAG, "复制 license.lic文件失败!" + e.getMessage());
            return false;
        }
        return true;
    }

    /** 删除照片文件 */
    public static void delteImageFile() {
        // Same cleanup as in CopyResourceFileToExternalStorage, but for files in the internal
        // files directory.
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
}
