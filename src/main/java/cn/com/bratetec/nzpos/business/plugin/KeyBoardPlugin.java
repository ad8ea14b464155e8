/*
 * Handles the "keyBoard" request. It reads openFlg from the first object in the arguments and
 * shows or hides the soft keyboard on the host activity.
 */
package cn.com.bratetec.nzpos.business.plugin;

import android.app.Activity;

import cn.com.bratetec.nzpos.activity.MainActivity;
import cn.com.bratetec.nzpos.business.temp.WVJBResponseCallback;
import cn.com.bratetec.nzpos.business.temp.plugin.BasePlugin;
import cn.com.bratetec.nzpos.business.temp.plugin.PluginCreateListener;
import cn.com.bratetec.nzpos.tool.KeyBoardUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyBoardPlugin extends BasePlugin {

    public KeyBoardPlugin(Activity context) {
        super(context);
    }

    public KeyBoardPlugin(Activity context, PluginCreateListener listener) {
        super(context, listener);
    }

    @Override
    protected void doRequest(JSONArray jsonarray, WVJBResponseCallback callback) {

        // Null or empty arguments are ignored and the keyboard is left as it is.
        if (jsonarray == null || jsonarray.length() == 0) {
            return;
        }

        try {
            JSONObject jsonObject = jsonarray.getJSONObject(0);
            // A missing openFlg throws JSONException, which is printed, and the keyboard is left
            // unchanged. getString also turns a JSON boolean true into "true".
            String openFlg = jsonObject.getString("openFlg");

            // The host activity must be a MainActivity. Any other activity throws
            // ClassCastException, which this catch does not handle.
            MainActivity mainActivity = (MainActivity) mContext;
            // Only the exact text "true" shows the keyboard. Any other value, such as "false" or
            // "TRUE", hides it.
            if ("true".equals(openFlg)) {
                KeyBoardUtils.showInput(mainActivity);
            } else {
                KeyBoardUtils.hideInput(mainActivity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String name() {
        return "keyBoard";
    }

}
