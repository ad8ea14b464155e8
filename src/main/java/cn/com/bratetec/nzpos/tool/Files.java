/*
 * Resolves app directories under external storage, with the app files directory as fallback. It
 * also writes text files and extracts zip archives. init must run before the path methods, because
 * they build on mRoot.
 */
package cn.com.bratetec.nzpos.tool;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 应用文件目录：以外部存储为根，按相对目录取路径和文件
 */
public class Files {
    private static final Files sFiles = new Files();
    private File mRoot;

    public static Files getFiles() {
        return sFiles;
    }

    public void init(Context context) {
        // Falls back to the internal files directory when no external storage root is returned.
        mRoot = Environment.getExternalStorageDirectory();
        if (mRoot == null) {
            mRoot = context.getFilesDir();
        }
    }

    /**
     * @return 根目录下 dir 的绝对路径，以分隔符结尾，目录不存在时创建
     */
    public String getScopePath(String dir) {
        File file = new File(mRoot, dir);
        // Runs on every call. The directory is created if needed, and an existing directory is
        // left as it is.
        file.mkdirs();
        // The trailing separator lets callers append a file name. "znpos/file/vue" gives root +
        // "/znpos/file/vue/".
        return file.getAbsolutePath() + File.separator;
    }

    public File getFile(String dir, String name) {
        return new File(getScopePath(dir), name);
    }

    public static boolean strToFile(String text, String path) {
        File file = new File(path);
        // path must include a directory part, because getParentFile is used without a null check.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Replaces any existing content, encoded as UTF-8.
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解压 zip 到目录 toDir，已有文件被覆盖
     */
    public static boolean unzipFile(String zip, String toDir) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                // Entries are extracted in archive order.
                ZipEntry entry = entries.nextElement();
                File out = new File(toDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created for each file because an archive may omit directory entries.
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Entries written before the failure stay on disk.
            return false;
        }
    }
}
