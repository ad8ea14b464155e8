/*
 * Handles the "printgoodsbarcode" request. It passes the whole argument array to the printer
 * through mHDRetryConnect.doAction with PrintCode.ACTION_PRINT_GOODS_CODE. It then answers the
 * page with an ok or error message from ApiMessage.
 */
package cn.com.bratetec.nzpos.business.plugin;

import android.app.Activity;

import cn.com.bratetec.nzpos.business.temp.WVJBResponseCallback;
import cn.com.bratetec.nzpos.business.temp.plugin.ApiMessage;
import cn.com.bratetec.nzpos.business.temp.plugin.BasePlugin;
import cn.com.bratetec.nzpos.business.temp.plugin.PluginCreateListener;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.HardwareProvider;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.hardware.printer.PrintCode;

import org.json.JSONArray;

public class PrintCodePlugin extends BasePlugin {

    /**
     * One instance per plugin object, used for every request this plugin handles.
     */
    private HD.HDRetryConnect mHDRetryConnect = new HD.HDRetryConnect();

    public PrintCodePlugin(Activity context) {
        super(context);
    }

    public PrintCodePlugin(Activity context, PluginCreateListener listener) {
        super(context, listener);
    }

    @Override
    protected void doRequest(JSONArray jsonarray, WVJBResponseCallback callback) {

        // The printer is fetched anew for each request, using the host activity.
        mHDRetryConnect.doAction(
                HardwareProvider.getProvider().getPrinter(mContext),
                PrintCode.ACTION_PRINT_GOODS_CODE,
                new Request<>(jsonarray),
                new HD.ResponseListener<Boolean>() {
                    @Override
                    public void response(Response<Boolean> response) {
                        // Only isSuccessful decides the reply. The Boolean body is not read or
                        // sent back.
                        if (response.isSuccessful()) {
                            callback.callback(ApiMessage.ok().toJSON());
                        } else {
                            callback.callback(ApiMessage.error().toJSON());
                        }
                    }
                });
    }

    @Override
    public String name() {
        return "printgoodsbarcode";
    }

}
