/*
 * Handles the "logOut" request and ignores its arguments. It sends IntervalTask's close request,
 * then stops the task, in that order.
 */
package cn.com.bratetec.nzpos.business.plugin;

import android.app.Activity;

import cn.com.bratetec.nzpos.business.temp.WVJBResponseCallback;
import cn.com.bratetec.nzpos.business.temp.plugin.BasePlugin;
import cn.com.bratetec.nzpos.business.temp.plugin.PluginCreateListener;
import cn.com.bratetec.nzpos.exotic.IntervalTask;

import org.json.JSONArray;

public class LoginOutPlugin extends BasePlugin {

    public LoginOutPlugin(Activity context) {
        super(context);
    }

    public LoginOutPlugin(Activity context, PluginCreateListener listener) {
        super(context, listener);
    }

    @Override
    protected void doRequest(JSONArray jsonarray, WVJBResponseCallback callback) {
        IntervalTask.getTask().sendCloseRequest();
        IntervalTask.getTask().stop();
    }

    @Override
    public String name() {
        return "logOut";
    }

}
