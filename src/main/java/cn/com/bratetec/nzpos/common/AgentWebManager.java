/*
 * Creates a JavaScript-enabled WebView inside the given parent and loads the URL. addJavaToJs
 * builds and evaluates a call to a page function. onDestroy detaches and destroys the view, so the
 * instance must not be used after it.
 */
package cn.com.bratetec.nzpos.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * 副屏网页：在 parent 中放一个 WebView 打开 url，原生数据以调用页面函数的方式传入
 */
public class AgentWebManager {

    private ViewGroup mParent;
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    public AgentWebManager(Activity activity, ViewGroup parent, ViewGroup.LayoutParams params, String url) {
        mParent = parent;
        mWebView = new WebView(activity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // DOM storage is enabled so pages that use localStorage work.
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        parent.addView(mWebView, params);
        mWebView.loadUrl(url);
    }

    /**
     * 调用页面函数 function，参数按字符串传入，如 receiveData("...")
     */
    public void addJavaToJs(String function, String... args) {
        StringBuilder js = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            // JSONObject.quote escapes each argument into a JavaScript string literal.
            // addJavaToJs("show", "a\"b", "c") evaluates show("a\"b","c"), and a call with no args
            // evaluates show().
            js.append(i == 0 ? "" : ",").append(JSONObject.quote(args[i]));
        }
        mWebView.evaluateJavascript(js.append(')').toString(), null);
    }

    public void onDestroy() {
        // The view is removed from its parent before it is destroyed.
        mParent.removeView(mWebView);
        mWebView.destroy();
    }
}
