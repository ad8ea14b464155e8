/*
 * Shows content on a second display. Index 1 gets a static welcome layout, and any other index
 * gets a full-size web page loaded from the advert URL for the build's environment. The three
 * forwarding methods log the JSON text and pass it by function name into that web page. They need
 * a presentation built with an index other than 1 whose onCreate has run, because only then is
 * mWebManager set. cancel tears the web manager down.
 */
package cn.com.bratetec.nzpos.activity;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.com.bratetec.nzpos.BuildConfig;
import cn.com.bratetec.nzpos.R;
import cn.com.bratetec.nzpos.common.AgentWebManager;
import cn.com.bratetec.nzpos.server.ServerApi;

/**
 * @Description 双屏页
 */
public class DifferentDislay extends Presentation {
    /**
     * Set only in onCreate for an index other than 1, and null until then.
     */
    private AgentWebManager mWebManager;
    private int mIndex;
    private Activity mActivity;

    public void changePage(String jsonStr) {
        Log.e("==========", "h5传递过来的数据: " + jsonStr);
        mWebManager.addJavaToJs("changePage", jsonStr);
    }


    public void receiveData(String jsonStr) {
        Log.e("==========", "h5传递过来的数据: " + jsonStr);
        mWebManager.addJavaToJs("receiveData", jsonStr);
    }

    public void receiveSaleData(String jsonStr, String jsonStr2) {
        Log.e("==========", "h5传递过来的数据: " + jsonStr+ "\n flag标记：" + jsonStr2);
        mWebManager.addJavaToJs("receiveSaleData", jsonStr,jsonStr2);
    }

    public AgentWebManager getWebManager() {
        return mWebManager;
    }

    /**
     * The outer context must be an Activity: the cast throws ClassCastException otherwise, and
     * that activity is what the web manager is built with.
     */
    public DifferentDislay(Context outerContext, Display display, int index) {
        super(outerContext, display);
        this.mActivity = (Activity) outerContext;
        this.mIndex = index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (1 == mIndex) {//副屏1 展示欢迎页
            setContentView(R.layout.vice_screen_welcome);

        } else {//副屏2 展示网页
            setContentView(R.layout.vice_screen_layout);
            FrameLayout fl = findViewById(R.id.fl);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            //初始化副屏展示网页AgentWeb
            mWebManager = new AgentWebManager(mActivity, fl, params, ServerApi.getAdvertUrl(BuildConfig.ENV_TYPE));
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Index 1 never created a web manager, so there is nothing to destroy.
        if (1 == mIndex){
            return;
        }
        if (mWebManager != null) {
            mWebManager.onDestroy();
        }
    }




}
