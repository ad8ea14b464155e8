/*
 * Connects page JavaScript to native handlers, and in resource mode 1 can serve page files from
 * local storage. Each finished load injects the bridge script. The script sends JSON messages
 * through send, which parses them on the main thread and dispatches each one by name to a handler
 * from registerHandler. If no handler has that name, the default handler gets the message. A
 * handler's callback goes through respond, which evaluates a script that resolves the page's
 * pending callback. The handler map, the main-thread Handler and the resource mode are shared by
 * all page calls, so handlers should be registered before the page starts calling them.
 */
package cn.com.bratetec.nzpos.business.temp.client;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import cn.com.bratetec.nzpos.business.temp.WVJBHandler;
import cn.com.bratetec.nzpos.business.temp.WVJBResponseCallback;
import cn.com.bratetec.nzpos.config.Config;
import cn.com.bratetec.nzpos.tool.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 页面与原生之间的桥，协议：
 * <ul>
 * <li>页面加载完成后注入 {@link #BRIDGE_SCRIPT}，页面用
 * {@code WebViewJavascriptBridge.callHandler(name, data, callback)} 调原生；</li>
 * <li>脚本调 JavascriptInterface {@code WVJBInterface.send(json)}，json 为
 * {@code {"handlerName":..,"data":..,"callbackId":..}}；消息在主线程交给同名 handler，没有则交给默认 handler；</li>
 * <li>handler 的回调数据以 {@code WebViewJavascriptBridge._handle({"responseId":callbackId,"responseData":data})}
 * 回到页面，由页面的 callback 接收；没有 callbackId 时不回。</li>
 * </ul>
 * 资源模式 1 时，Config.Vue.getResourceUrl() 前缀（协议和主机）下的请求由解压后的 vue 目录里的文件应答，不联网。
 */
public class JsBridgeCrossWalkviewClient extends XWalkResourceClient {

    /**
     * Returns early if a bridge already exists on the page. Callbacks are stored under ids
     * 'cb_'+counter and deleted when their response arrives, so each one fires at most once. Once
     * the bridge object is set up, it dispatches a WebViewJavascriptBridgeReady event so page code
     * can wait for it.
     */
    private static final String BRIDGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;var cbs={},n=0;"
            + "window.WebViewJavascriptBridge={callHandler:function(name,data,cb){var id=null;if(cb){id='cb_'+(++n);cbs[id]=cb;}"
            + "WVJBInterface.send(JSON.stringify({handlerName:name,data:data,callbackId:id}));},"
            + "_handle:function(m){var cb=cbs[m.responseId];delete cbs[m.responseId];if(cb)cb(m.responseData);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final XWalkView mView;
    private final WVJBHandler mDefaultHandler;
    /**
     * Filled by registerHandler and read during dispatch; registering a name again replaces the
     * earlier handler.
     */
    private final Map<String, WVJBHandler> mHandlers = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 0. Only the value 1 turns on local serving. The field is read on every intercepted
     * request, so a change applies from the next request on.
     */
    private int mResourceMode;

    public JsBridgeCrossWalkviewClient(XWalkView view, WVJBHandler defaultHandler) {
        super(view);
        mView = view;
        mDefaultHandler = defaultHandler;
        // Exposes this object to the page as WVJBInterface, the name the injected script calls.
        // Only methods carrying the JavascriptInterface annotation, here send, are reachable from
        // the page.
        view.addJavascriptInterface(this, "WVJBInterface");
    }

    public void registerHandler(String name, WVJBHandler handler) {
        mHandlers.put(name, handler);
    }

    public void setResourceMode(int mode) {
        mResourceMode = mode;
    }

    /**
     * 页面发来的消息，在主线程分发
     */
    @JavascriptInterface
    public void send(String json) {
        // Posting to the main looper runs every handler on the UI thread, in the order the page
        // sent its messages.
        mMainHandler.post(() -> {
            try {
                JSONObject message = new JSONObject(json);
                // optString gives an empty string when handlerName is missing, which matches no
                // registered name, so such messages go to the default handler.
                WVJBHandler handler = mHandlers.get(message.optString("handlerName"));
                // isNull is true for both a missing key and JSON null. The script sends null when
                // the page gave no callback, and in that case no reply is ever evaluated.
                String callbackId = message.isNull("callbackId") ? null : message.getString("callbackId");
                (handler != null ? handler : mDefaultHandler).request(message.opt("data"), new WVJBResponseCallback() {
                    @Override
                    public void callback(Object data) {
                        if (callbackId != null) {
                            respond(callbackId, data);
                        }
                    }
                });
            } catch (JSONException e) {
                // Malformed JSON is dropped: no handler runs and the page callback never fires.
                e.printStackTrace();
            }
        });
    }

    private void respond(String callbackId, Object data) {
        try {
            // data is stored as-is, so a JSONObject, JSONArray, string or number is serialized in
            // place; a null value removes the key, and the page callback then receives undefined.
            // Example: id "cb_3" with data "ok" becomes
            // _handle({"responseId":"cb_3","responseData":"ok"}).
            String reply = new JSONObject().put("responseId", callbackId).put("responseData", data).toString();
            // A handler may call back from any thread, so the evaluation is posted to the main
            // thread.
            mMainHandler.post(() -> mView.evaluateJavascript("WebViewJavascriptBridge._handle(" + reply + ")", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
        // Runs after every load, because each new document needs its own copy of the bridge. The
        // script's own guard makes a repeat injection into the same page do nothing.
        view.evaluateJavascript(BRIDGE_SCRIPT, null);
    }

    @Override
    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        String prefix = Config.Vue.getResourceUrl().replaceFirst("^([a-z]+:(//)?[^/]*).*$", "$1");
        // All other requests, and every request when the mode is not 1, go through the default
        // loading.
        if (mResourceMode != 1 || !url.startsWith(prefix)) {
            return super.shouldInterceptLoadRequest(view, url);
        }
        // Removes the prefix, then any query or fragment, then one leading slash. For example, a
        // request for prefix + "/js/app.js?v=2" maps to js/app.js under the vue directory.
        String path = url.substring(prefix.length()).replaceFirst("[?#].*$", "").replaceFirst("^/", "");
        // getScopePath also creates the vue directory if it is missing.
        File file = new File(Files.getFiles().getScopePath("znpos/file/vue"), path);
        try {
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            return new WebResourceResponse(mime, "UTF-8", new FileInputStream(file));
        } catch (FileNotFoundException e) {
            // A missing local file gets an empty text/plain response; the request does not fall
            // back to the network.
            return new WebResourceResponse("text/plain", "UTF-8", null);// 没有此文件
        }
    }
}
