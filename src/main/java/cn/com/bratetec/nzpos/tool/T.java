/*
 * Shows short toasts from any thread by posting to a main-looper Handler; init must run first,
 * because until then the application and handler fields are null.
 */
package cn.com.bratetec.nzpos.tool;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 工具，任意线程可调用，显示总在主线程
 */
public class T extends NoInstance {
    private static Application sApp;
    private static Handler sHandler;

    public static void init(Application app) {
        sApp = app;
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static void t(String msg) {
        // On the main thread the toast is shown at once instead of waiting for a posted message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(sApp, msg, Toast.LENGTH_SHORT).show();
        } else {
            post(msg);
        }
    }

    public static void post(String msg) {
        sHandler.post(() -> Toast.makeText(sApp, msg, Toast.LENGTH_SHORT).show());
    }
}
