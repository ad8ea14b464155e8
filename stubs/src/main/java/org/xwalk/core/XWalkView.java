/*
 * Stand-in for Crosswalk's XWalkView (org.xwalk.core, not served; a renderer). A layout View that
 * runs no page: load(url, null) hands the request to the resource client as the engine would
 * (load started, shouldInterceptLoadRequest, load finished) on the main looper and keeps the URL
 * and the text the client served; "javascript:" loads and evaluateJavascript keep the script as
 * run in the page; addJavascriptInterface keeps the object under its name. Whoever plays the page
 * reads these and calls what page script would call.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import org.xwalk.core.internal.XWalkViewBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class XWalkView extends View {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final XWalkNavigationHistory mHistory = new XWalkNavigationHistory(this);
    private final XWalkViewBridge mBridge = new XWalkViewBridge();
    private final Map<String, Object> mInterfaces = new HashMap<>();
    private final List<String> mScripts = new CopyOnWriteArrayList<>();
    private XWalkResourceClient mResourceClient;
    private volatile String mUrl;
    private volatile String mPage;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
    }

    /**
     * The content argument is ignored here; Crosswalk shows non-null content as the page, with url
     * as its base.
     */
    public void load(String url, String content) {
        if (url.startsWith("javascript:")) {
            mScripts.add(url.substring("javascript:".length()));
            return;
        }
        mHistory.add(url);
        open(url);
    }

    /** 打开一页：交给资源客户端，保留它给出的内容（无人给出时为 null，不联网） */
    void open(String url) {
        mHandler.post(() -> {
            mUrl = url;
            mPage = null;
            if (mResourceClient == null) {
                return;
            }
            mResourceClient.onLoadStarted(this, url);
            mPage = read(mResourceClient.shouldInterceptLoadRequest(this, url));
            mResourceClient.onLoadFinished(this, url);
        });
    }

    private static String read(WebResourceResponse response) {
        if (response == null || response.getData() == null) {
            return null;
        }
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The callback is never called here; Crosswalk passes it the script's result.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mScripts.add(script);
    }

    /**
     * Only stored here; Crosswalk makes the object's annotated methods callable from page script.
     */
    public void addJavascriptInterface(Object object, String name) {
        mInterfaces.put(name, object);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return mHistory;
    }

    public String getUrl() {
        return mUrl;
    }

    /** The text the resource client served for the current page, null if none */
    public String getPage() {
        return mPage;
    }

    /** Scripts run in the page, oldest first */
    public List<String> getScripts() {
        return mScripts;
    }

    public Object getJavascriptInterface(String name) {
        return mInterfaces.get(name);
    }

    private XWalkViewBridge getBridge() {
        return mBridge;
    }

    /**
     * These do nothing here; in Crosswalk they act on the engine's cache, timers, visibility,
     * lifecycle and intents.
     */
    public void clearCache(boolean includeDiskFiles) {
    }

    public void resumeTimers() {
    }

    public void pauseTimers() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }
}
