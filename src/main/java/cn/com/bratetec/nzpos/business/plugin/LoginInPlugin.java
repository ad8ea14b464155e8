/*
 * Handles the "loginIn" request. It stores loginname and tenantId from the first object in the
 * arguments into AppCache, then starts IntervalTask. Null or empty arguments do nothing.
 */
package cn.com.bratetec.nzpos.business.plugin;

import android.app.Activity;

import cn.com.bratetec.nzpos.business.temp.WVJBResponseCallback;
import cn.com.bratetec.nzpos.business.temp.plugin.BasePlugin;
import cn.com.bratetec.nzpos.business.temp.plugin.PluginCreateListener;
import cn.com.bratetec.nzpos.exotic.IntervalTask;
import cn.com.bratetec.nzpos.model.AppCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginInPlugin extends BasePlugin {

    public LoginInPlugin(Activity context) {
        super(context);
    }

    public LoginInPlugin(Activity context, PluginCreateListener listener) {
        super(context, listener);
    }

    @Override
    protected void doRequest(JSONArray jsonarray, WVJBResponseCallback callback) {

        if (jsonarray == null || jsonarray.length() == 0) {
            return;
        }

        try {
            JSONObject jsonObject = jsonarray.getJSONObject(0);

            // Fields are read and stored one at a time. If loginname is missing, nothing is
            // stored. If only tenantId is missing, the login name is already stored, but the
            // tenant id is not and IntervalTask is not started.
            String loginname = jsonObject.getString("loginname");
            AppCache.getCache().setLoginName(loginname);

            String tenantId = jsonObject.getString("tenantId");
            AppCache.getCache().setTenantId(tenantId);

            // Runs only after both values are stored.
            IntervalTask.getTask().start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String name() {
        return "loginIn";
    }

}
