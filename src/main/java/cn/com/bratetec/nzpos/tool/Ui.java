/*
 * Opens the system installer for a downloaded APK and toggles the immersive flags that hide the
 * navigation bar. The installer reaches the file through a FileProvider content URI whose
 * authority is the package name plus ".fileprovider". Compat hides the bars by OR-ing a fixed flag
 * set into the decor view's system UI visibility, and it restores them by clearing only those
 * bits.
 */
package cn.com.bratetec.nzpos.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.zentatro.baselibrary.utils.Utils;

import java.io.File;

public class Ui extends NoInstance {

    /**
     * 打开安装界面安装下载的 apk
     */
    public static void openApkInstaller(Activity activity, File file) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Without the read grant the installer cannot open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static class Compat {
        private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;

        /**
         * 隐藏虚拟导航键
         */
        public static void handleHideNavigationBar(Activity activity) {
            // This works on the decor view directly, so callers must already be on the UI thread,
            // unlike handleShowNavigationBar.
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | HIDE_FLAGS);
        }

        /**
         * 恢复虚拟导航键，context 不是 Activity 时作用于最上层的 Activity
         */
        public static void handleShowNavigationBar(Context context) {
            // A null or cleared weak reference leaves activity null, and the method then does
            // nothing.
            Activity activity = context instanceof Activity ? (Activity) context
                    : Utils.sTopActivityWeakRef == null ? null : Utils.sTopActivityWeakRef.get();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                View decor = activity.getWindow().getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~HIDE_FLAGS);
            });
        }
    }
}
