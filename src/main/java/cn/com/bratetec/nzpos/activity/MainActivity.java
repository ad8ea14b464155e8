/*
 * Hosts the web app in a Crosswalk view and links it to device hardware. initData may show a
 * second-screen presentation, initView finds the view and starts the scanner helper and Bluetooth
 * receiver, and doBusiness wires the JS bridge and plugins and loads the page. doBusiness hands
 * mPresentation to the page's "android" interface, and only initData sets it, so it is null there
 * when no second screen was shown. Key events from hardware devices go to the scanner helper, and
 * decoded codes return through onScanSuccess as a JavaScript call into the page. Lifecycle
 * callbacks pause, resume and destroy the web view, presentation, receiver and scanner helper.
 */
package cn.com.bratetec.nzpos.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import cn.com.bratetec.nzpos.BuildConfig;
import cn.com.bratetec.nzpos.R;
import cn.com.bratetec.nzpos.base.WebAndroidInterface;
import cn.com.bratetec.nzpos.business.temp.CrossWalkUIClient;
import cn.com.bratetec.nzpos.business.temp.WVJBHandler;
import cn.com.bratetec.nzpos.business.temp.WVJBResponseCallback;
import cn.com.bratetec.nzpos.business.temp.client.JsBridgeCrossWalkviewClient;
import cn.com.bratetec.nzpos.business.temp.loader.PluginManage;
import cn.com.bratetec.nzpos.business.temp.plugin.BasePlugin;
import cn.com.bratetec.nzpos.business.temp.plugin.PluginCreateListener;
import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.config.Config;
import cn.com.bratetec.nzpos.exotic.Division;
import cn.com.bratetec.nzpos.hardware.scan.OnScanSuccessListener;
import cn.com.bratetec.nzpos.hardware.scan.ScanCodeKeyEventHelper;
import cn.com.bratetec.nzpos.model.AppCache;
import cn.com.bratetec.nzpos.tool.T;
import cn.com.bratetec.nzpos.tool.Ui;

import com.zentatro.baselibrary.base.BaseActivity;
import com.zentatro.baselibrary.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

/**
 * Implements PluginCreateListener so it can be passed to each plugin constructor in
 * registerPlugins.
 */
public class MainActivity extends BaseActivity implements PluginCreateListener,OnScanSuccessListener  {

    private static final String TAG = "===" + MainActivity.class.getSimpleName() + "::";
    public XWalkView mXWalkView;
    private BasePlugin mPlugin;
    private DifferentDislay mPresentation;//副屏实例
    private ScanCodeKeyEventHelper mScanCodeKeyEventHelper;//扫码枪

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Ui.Compat.handleHideNavigationBar(this);//隐藏虚拟键
        super.onCreate(savedInstanceState);
    }

    /**
     * context must be an Activity, since it is cast and finished after the new screen starts.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
        //关闭之前的页面
        ((Activity) context).finish();
    }


    @Override
    public int setLayoutId() {
        return R.layout.activity_main;
    }


    @Override
    public void initData(Bundle extras) {

        //初始化副屏显示屏幕
        if (!AppConfig.MODEL.equals("rk3288")&&!AppConfig.MODEL.equals("232.COM")){
            // Reached only when the model is neither rk3288 nor 232.COM; those models never get a
            // presentation, whatever displays they report.
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                // Only the second display is used; with a single display mPresentation stays null
                // and onDestroy skips cancelling it.
                if (displays.length >= 2) {
                    //正常显示屏幕 index 0   副屏 index 1
                    mPresentation = new DifferentDislay(mActivity, displays[1], 0);
                    // The presentation was built with index 0, which DifferentDislay treats as the
                    // web-page screen, not the welcome screen.
                    Window window = mPresentation.getWindow();
                    // Newer Android (taken here as 11 on) builds the presentation on a window context of its own type, which refuses another.
                    if (window != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // TYPE_SYSTEM_ALERT is a system overlay window type, which on these
                        // releases needs the overlay permission to be shown.
                        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    // show() runs the presentation's onCreate, which is where its web manager gets
                    // built.
                    mPresentation.show();
                }
            }
        }
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        mXWalkView = findViewById(R.id.x_walk_view);

        //调试版本开启debug
        XWalkPreferences.setValue("remote-debugging", BuildConfig.DEBUG);
        //扫码枪事件
        mScanCodeKeyEventHelper = new ScanCodeKeyEventHelper(this);


        //蓝牙设备状态接收
        registerBluetoothStatusReceiver();
    }

    @Override
    public void doBusiness() {
        // Passing true also drops disk-cached files, so every page resource is fetched again on
        // each doBusiness.
        mXWalkView.clearCache(true);//实时从网上刷新数据

        // The handler given here ignores its data and never calls back.
        final JsBridgeCrossWalkviewClient bridgeClient = new JsBridgeCrossWalkviewClient(mXWalkView, new WVJBHandler() {
            @Override
            public void request(Object data, WVJBResponseCallback callback) {
            }
        });
        // Answers the page's init call by adding device, region and environment fields to the JSON
        // it sent and returning it through the callback.
        bridgeClient.registerHandler("init", new WVJBHandler() {

            @Override
            public void request(Object data, WVJBResponseCallback callback) {
                try {
                    // data must be JSON object text. If it is not, the exception is only printed and
                    // the page gets no callback.
                    JSONObject jsonObject = new JSONObject(data.toString());
                    // push_id is always sent empty, and flag and envType below both carry the same
                    // build environment number.
                    jsonObject.put("push_id", "");
                    // The division id is derived from the province held in the app cache.
                    jsonObject.put("divisionId", Division.getDivisionId(AppCache.getCache().getProvince()));//传递区划Id
                    jsonObject.put("deviceNo", AppConfig.ANDROID_ID);//传递机器编号
                    jsonObject.put("flag", BuildConfig.ENV_TYPE);//环境标记
                    jsonObject.put("envType", BuildConfig.ENV_TYPE);//环境标记
                    LogUtils.eTag(TAG, "request: " + jsonObject.toString());
                    callback.callback(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Plugins and init are registered on the bridge before it becomes the resource client and
        // before the page loads, so their handlers exist at first page call.
        registerPlugins(bridgeClient);
        mXWalkView.setResourceClient(bridgeClient);
        //xwalk中是长按屏幕时出现dialog，屏蔽掉
        mXWalkView.setLongClickable(false);
        mXWalkView.setUIClient(new CrossWalkUIClient(mXWalkView));
        bridgeClient.setResourceMode(Config.Vue.mode());
        // The page reaches WebAndroidInterface under the name android; mPresentation may be null
        // here.
        mXWalkView.addJavascriptInterface(new WebAndroidInterface(mPresentation),"android");
        //网页加载
        mXWalkView.load(Config.Vue.getResourceUrl(), null);
    }

    /**
     * 设置缓存
     */
    public void setCacheMode(XWalkView xWalkView) {
        try {
            // getBridge is not public, so reflection fetches the internal bridge to reach settings
            // XWalkView does not expose; a reflection failure is printed and no setting is
            // changed.
            Method method = XWalkView.class.getDeclaredMethod("getBridge");
            method.setAccessible(true);
            XWalkViewBridge xWalkViewBridge = (XWalkViewBridge) method.invoke(xWalkView);
            XWalkSettings xWalkSettings = xWalkViewBridge.getSettings();
            xWalkSettings.setDomStorageEnabled(true);
            // LOAD_CACHE_ELSE_NETWORK serves a cached copy even when stale and goes to the network
            // only on a cache miss.
            xWalkSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            xWalkSettings.setAppCacheEnabled(true);
            xWalkSettings.setAllowFileAccess(true);
            xWalkSettings.setDatabaseEnabled(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // mXWalkView is set in initView; the null check covers lifecycle calls that arrive before
        // that.
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
        if (mPresentation != null) {
            mPresentation.cancel();
        }

        // The receiver was registered once per filter in initView; a single unregisterReceiver
        // call removes every registration of that receiver.
        unregisterReceiver(mBluetoothStatusReceiver);
        // Not null-checked, so this relies on initView having run.
        mScanCodeKeyEventHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mXWalkView != null) {
            // Forwarded so the web view can handle results of requests it started.
            mXWalkView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (mXWalkView != null) {
            mXWalkView.onNewIntent(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed: it steps one page back when history allows and otherwise
            // does nothing, so Back never closes the activity.
            if (mXWalkView.getNavigationHistory().canGoBack()) {
                mXWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void registerPlugins(JsBridgeCrossWalkviewClient bridgeClient) {

        // Each listed class must have a constructor taking (Activity, PluginCreateListener).
        // mContext is passed for both, so it must be an instance of both. A failure for one class
        // is printed and that plugin skipped, while the rest still register.
        for (String clazzStr : PluginManage.plugins) {
            try {
                Class<?> clazz = Class.forName(clazzStr);
                Constructor<?> constructor = clazz.getDeclaredConstructor(Activity.class, PluginCreateListener.class);
                BasePlugin plugin = (BasePlugin) constructor.newInstance(mContext, mContext);
                // name() is the handler name the page uses to call this plugin.
                bridgeClient.registerHandler(plugin.name(), plugin);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }


    }

    @Override
    public void setPlugin(BasePlugin plugin) {
        // Called back by plugins through PluginCreateListener; only the latest one is kept.
        mPlugin = plugin;
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //条码枪KeyEvent data
        if (event.getDeviceId()==KeyCharacterMap.VIRTUAL_KEYBOARD){
            // Only events whose device id is VIRTUAL_KEYBOARD take the normal path to views and
            // onKeyDown.
            return super.dispatchKeyEvent(event);
        }
        // Every other event, physical keys included, goes only to the scan helper and is consumed,
        // so onKeyDown never sees it.
        mScanCodeKeyEventHelper.parseKeyEvent(event);
        return true;
    }

    /**
     * 扫码枪，摄像枪扫码
     * @param scanCode 条码
     **/
    @Override
    public void onScanSuccess(String scanCode) {
            // An empty or null code shows a toast and is not sent to the page.
            if (TextUtils.isEmpty(scanCode)) {
                Toast.makeText(this, "扫码内容为空，请对准扫描码后重新扫码！", Toast.LENGTH_SHORT).show();
                return;
            }

            // JSONObject.quote wraps and escapes the code, so a scan of ab"c becomes
            // getScanCode("ab\"c") and its quotes stay inside the string argument.
            if (null != mXWalkView) {
                //传递给h5扫码结果
                mXWalkView.load("javascript:getScanCode(" + JSONObject.quote(scanCode) + ")", null);
            }
    }

    /**
     * 注册蓝牙设备状态广播接收者
     */
    private void registerBluetoothStatusReceiver() {
        //蓝牙设备连接状态
        IntentFilter bondFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter connFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // The same receiver instance gets both filters, so adapter state changes and connection
        // changes both reach onReceive.
        registerReceiver(mBluetoothStatusReceiver, bondFilter);
        registerReceiver(mBluetoothStatusReceiver, connFilter);
    }

    /**
     * 蓝牙设备状态变化广播
     */
    private android.content.BroadcastReceiver mBluetoothStatusReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions post the same notice; any other action is ignored.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                T.post("蓝牙设备连接状态已变更");
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                T.post("蓝牙设备连接状态已变更");
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the resources' current configuration rather than newConfig, and only logs the
        // keyboard fields; nothing else reacts to the change.
        Configuration configuration = getResources().getConfiguration();
        LogUtils.eTag(TAG, "===onConfigurationChanged configuration.keyboard ==" + configuration.keyboard + " configuration.keyboardHidden ==" + configuration.keyboardHidden);
    }
}
