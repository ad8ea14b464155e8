/*
 * Collects device and app facts into static fields when init is given the Application:
 * initDeviceInfo reads display metrics, the Android ID and Build values, then getAppVersionInfo
 * reads this package's PackageInfo. Other classes read the fields directly, so they hold their
 * defaults (null, 0 or "") until init has run. The remaining string constants are fixed model
 * strings with no logic attached here.
 */
package cn.com.bratetec.nzpos.config;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.com.bratetec.nzpos.tool.NoInstance;

import com.zentatro.baselibrary.utils.LogUtils;

/**
 * Description: 应用配置参数
 */
public class AppConfig extends NoInstance {

    /**
     * Tag reads "===AppConfig::" and prefixes this class's log lines.
     */
    public static final String TAG = "===" + AppConfig.class.getSimpleName() + "::";

    public static final String ZHONG_KE_YT = "WT32814";

    /**
     * 帕古设备
     */
    public static final String PAGU_I9 = "FH3288A";

    /**
     * 杰宝
     */
    public static final String JIE_BAO = "JP762AAAS9";

    /**
     * 帕古设备
     */
    public static final String PAGU_HIGH = "S2809";

    /**
     * 爱保
     */
    public static final String AI_BAO = "POS8812Pro";

    /**
     * 设备型号
     */
    private @interface MODEL {
    }

    public static final String DUOXI = "rk3288";
    public static final String DUOXI_SERIAL = "232.COM";

    /**
     * 屏幕宽
     */
    public static int SCREEN_WIDTH;
    /**
     * 屏幕高
     */
    public static int SCREEN_HEIGHT;

    /**
     * imei
     */
    public static String IMEI = "";
    /**
     * android id
     */
    public static String ANDROID_ID = "";

    public static String appSystemVersion;
    public static String appSystemDpi;

    public static String AppVersionName;
    public static int AppVersionCode;
    public static String AppPackageName;
    public static String AppName;

    public static String MODEL;

    /**
     * Device info is read first, then version info; both only write static fields, so calling init
     * again overwrites them with fresh readings.
     */
    public static void init(Application app) {
        initDeviceInfo(app);
        getAppVersionInfo(app);
    }


    private static void initDeviceInfo(Application app) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Width takes the shorter side and height the longer one, so the values do not swap with
        // orientation: a 1920x1080 landscape display gives SCREEN_WIDTH 1080 and SCREEN_HEIGHT
        // 1920.
        SCREEN_WIDTH = Math.min(dm.widthPixels, dm.heightPixels);
        SCREEN_HEIGHT = Math.max(dm.widthPixels, dm.heightPixels);
        // Unlike the two fields above, this keeps the raw reported order plus the density, e.g.
        // "1920*1080_240".
        appSystemDpi = dm.widthPixels + "*" + dm.heightPixels + "_" + dm.densityDpi;
        ANDROID_ID = Settings.System.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        MODEL = Build.MODEL;// 手机型号
        appSystemVersion = Build.VERSION.RELEASE;
        LogUtils.eTag(TAG, "==MODEL 版本: " + MODEL
                , "==VERSION.RELEASE 系统版本号: " + appSystemVersion
                , "==MANUFACTURER 生产厂家: " + Build.MANUFACTURER
                , "==BOARD 主板: " + Build.BOARD
        );

    }

    /**
     * If the lookup throws NameNotFoundException it is swallowed, leaving AppVersionName and
     * AppName null and AppVersionCode 0.
     */
    private static void getAppVersionInfo(Application app) {
        try {
            PackageManager pm = app.getPackageManager();
            // The package name is assigned inside the argument, so AppPackageName is set before
            // the lookup and stays set even if the lookup fails.
            PackageInfo pi = pm.getPackageInfo(AppPackageName = app.getPackageName(), 0);
            AppVersionName = pi.versionName;
            AppVersionCode = pi.versionCode;
            AppName = pi.applicationInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
