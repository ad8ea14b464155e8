/*
 * Application subclass that, on startup, first hands itself to Utils. It then configures LogUtils
 * with logging switched off and logs the resulting config from a ThreadPool task.
 */
package com.zentatro.baselibrary.base;

import android.app.Application;
import android.util.Log;

import com.zentatro.baselibrary.utils.LogUtils;
import com.zentatro.baselibrary.utils.ThreadPool;
import com.zentatro.baselibrary.utils.Utils;

public class BaseApp extends Application {
    protected static final String TAG = "===" + BaseApp.class.getSimpleName() + "::";

    @Override
    public void onCreate() {
        super.onCreate();
        // Utils.init must run first because Utils.getContext throws until it has. ResourcesUtils
        // and UsbUtils both reach the context through it.
        Utils.init(this);
        initLog();
    }

    private void initLog() {
        LogUtils.Config logConfig = LogUtils.getConfig()
                .setLogSwitch(false)// 设置log总开关，包括输出到控制台和文件
                .setConsoleSwitch(false)// 设置是否输出到控制台开关
                .setGlobalTag("===")// 设置log全局标签
                .setLogHeadSwitch(true)// 设置log头信息开关
                .setLog2FileSwitch(false)// 打印log时是否存到文件的开关
                .setDir("")
                .setFilePrefix("")
                .setBorderSwitch(true)// 输出日志是否带边框开关
                .setConsoleFilter(Log.VERBOSE)
                // log的控制台过滤器，Verbose
                .setFileFilter(Log.VERBOSE)// log文件过滤器，Verbose
                .setStackDeep(1);// log栈深度
        ThreadPool.getInstantiation().addTask(() -> LogUtils.eTag(TAG, logConfig.toString()));
    }
}
