/*
 * Result of the APK update check, exposed only through getters.
 */
package cn.com.bratetec.nzpos.model;

/**
 * apk 版本检查结果，data 为新 apk 的下载路径，无更新时为空
 */
public class ApkVersion {
    private String status;
    private String message;
    private String data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
