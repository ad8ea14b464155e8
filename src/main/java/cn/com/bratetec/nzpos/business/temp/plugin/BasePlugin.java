/*
 * Adapts the bridge's untyped request data to plugins. Each call first tells an optional listener
 * which plugin is active. It then tries to parse the data as a JSON array and hands the result, or
 * null, with the bridge callback to the subclass's doRequest.
 */
package cn.com.bratetec.nzpos.business.temp.plugin;

import android.app.Activity;

import cn.com.bratetec.nzpos.business.temp.WVJBHandler;
import cn.com.bratetec.nzpos.business.temp.WVJBResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 页面可调用的插件：页面数据转成 JSONArray 交给 doRequest，不是数组时为 null
 */
public abstract class BasePlugin implements WVJBHandler {

    protected Activity mContext;
    private PluginCreateListener mListener;

    public BasePlugin(Activity context) {
        this(context, null);
    }

    public BasePlugin(Activity context, PluginCreateListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public void request(Object data, WVJBResponseCallback callback) {
        // The listener is told before parsing, so the host learns the current plugin even when the
        // data turns out to be invalid.
        if (mListener != null) {
            mListener.setPlugin(this);
        }
        JSONArray jsonarray = null;
        try {
            // Parses the text form of the data. A JSONArray or the string "[1,2]" becomes an
            // array; a JSONObject or other non-array text throws and leaves null.
            jsonarray = data == null ? null : new JSONArray(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doRequest(jsonarray, callback);
    }

    /**
     * Subclasses must handle a null array and must call callback themselves if the page expects a
     * reply.
     */
    protected abstract void doRequest(JSONArray jsonarray, WVJBResponseCallback callback);

    public abstract String name();
}
