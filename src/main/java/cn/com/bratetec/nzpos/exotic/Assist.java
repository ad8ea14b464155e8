/*
 * Helpers that run work on fresh background threads. applyDeviceInfo gathers app fields from
 * AppConfig and Build values into a labelled text report, logs it and writes it to device.log in
 * the znpos/cache folder through Files; parseVueMode runs parseVueModeAsyn the same way. The
 * report reads AppConfig's static fields, so AppConfig.init must have run first or those lines
 * show null or 0. ZnMode is a plain holder for a mode flag and an IP address string.
 */
package cn.com.bratetec.nzpos.exotic;

import android.os.Build;

import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.tool.Files;
import cn.com.bratetec.nzpos.tool.NoInstance;

import com.zentatro.baselibrary.utils.LogUtils;

import java.io.File;

/**
 * Description: 辅助使用类
 */
public class Assist extends NoInstance {

    private static final String TAG = "===" + Assist.class.getSimpleName() + "::";

    public static class ZnMode {
        private boolean mode;
        private String ipAddr;

        public boolean isMode() {
            return mode;
        }

        public void setMode(boolean mode) {
            this.mode = mode;
        }

        public String getIpAddr() {
            return ipAddr;
        }

        public void setIpAddr(String ipAddr) {
            this.ipAddr = ipAddr;
        }
    }

    /**
     * 解析vue模式数据
     */
    public static void parseVueMode() {
        // Returns at once; the work runs on a new thread, not the caller's.
        thread(new Runnable() {
            @Override
            public void run() {
                Assist.parseVueModeAsyn();
            }
        });
    }

    /**
     * 获取设备信息
     */
    public static void applyDeviceInfo() {
        // Each call starts its own thread, so two quick calls produce two threads writing the same
        // file path.
        thread(new Runnable() {
            @Override
            public void run() {
                Assist.applyDeviceInfoAsyn();
            }
        });
    }

    private static void applyDeviceInfoAsyn() {
        // Target is fixed: device.log under the znpos/cache folder as Files resolves it.
        File file = Files.getFiles().getFile("znpos/cache", "device.log");
        StringBuilder sb = new StringBuilder();

        // Three sections separated by blank lines: app identity, reference identifiers, and
        // hardware and OS facts; the environment line is a fixed label rather than a read value.
        sb.append("------ 应用信息 -----\n")
                .append(formatLn("应用名称", AppConfig.AppName))
                .append(formatLn("应用包名", AppConfig.AppPackageName))
                .append(formatLn("版本名称", AppConfig.AppVersionName))
                .append(formatLn("版本号", AppConfig.AppVersionCode))
                .append(formatLn("应用环境", "发布环境"))
                .append("\n\n------ 参考信息 -----\n")
                .append(formatLn("ANDROID_ID", AppConfig.ANDROID_ID))
                .append(formatLn("硬件序列号", android.os.Build.SERIAL))
                .append(formatLn("设备号", AppConfig.IMEI))
                .append("\n\n------ 硬件信息 -----\n")
                .append(formatLn("手机型号", android.os.Build.MODEL))
                .append(formatLn("设备品牌", android.os.Build.BRAND))
                .append(formatLn("制造商", android.os.Build.MANUFACTURER))
                .append(formatLn("版本号", android.os.Build.ID))
                .append(formatLn("版本类型", android.os.Build.TYPE))
                .append(formatLn("用户名", android.os.Build.USER))
                .append(formatLn("主机地址", android.os.Build.HOST))
                .append(formatLn("时间", android.os.Build.TIME))
                .append(formatLn("设备标签", android.os.Build.TAGS))
                .append(formatLn("硬件名称", android.os.Build.HARDWARE))
                .append(formatLn("设备基板名称", android.os.Build.BOARD))
                .append(formatLn("设备引导程序版本号", android.os.Build.BOOTLOADER))
                .append(formatLn("CPU_ABI", android.os.Build.CPU_ABI))
                .append(formatLn("CPU_ABI2", android.os.Build.CPU_ABI2))
                .append(formatLn("设备驱动", android.os.Build.DEVICE))
                .append(formatLn("显示版本", android.os.Build.DISPLAY))
                .append(formatLn("指纹", android.os.Build.FINGERPRINT))
                .append(formatLn("产品名称", android.os.Build.PRODUCT))
                .append(formatLn("无线电固件", android.os.Build.RADIO))
                .append(formatLn("系统版本", android.os.Build.VERSION.RELEASE))
                .append(formatLn("系统开发代号", android.os.Build.VERSION.CODENAME))
                .append(formatLn("系统源代码控制值", android.os.Build.VERSION.INCREMENTAL))
                .append(formatLn("API", android.os.Build.VERSION.SDK_INT));

        // The text is logged before the file write, so the log copy exists even if writing the
        // file fails.
        LogUtils.eTag(TAG, sb.toString());

        Files.strToFile(sb.toString(), file.getPath());
    }

    /**
     * The name becomes part of the format pattern, so it must not contain a '%'; the value fills
     * %s and prints "null" when null. For example formatLn("API", 28) gives "API : 28 \n".
     */
    private static String formatLn(String name, Object value) {
        return String.format(name + " : %s \n", value);
    }

    /**
     * A plain Thread per call with no pool and no handle kept, so callers cannot cancel or join
     * the work.
     */
    private static void thread(Runnable runnable) {
        new Thread(runnable).start();
    }

    private static void parseVueModeAsyn() {
    }
}
