/*
 * Sends error-level messages through LogUtils.eTag under one fixed tag prefix.
 */
package cn.com.bratetec.nzpos.tool;

import com.zentatro.baselibrary.utils.LogUtils;

/**
 * 简单日志，经 LogUtils 输出，受其开关控制
 */
public class L extends NoInstance {
    private static final String TAG = "===nzpos::";

    public static void e(String msg) {
        LogUtils.eTag(TAG, msg);
    }
}
