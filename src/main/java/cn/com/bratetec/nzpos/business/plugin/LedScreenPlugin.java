/*
 * Handles the "ledshow" request. It passes the whole argument array to the LED device through
 * mHDRetryConnect.doAction with HD.Code.ACTION_CODE. On success it sends an ok message back to the
 * page and then sends PrintCode.ACTION_OPEN_CRASH to the printer. On failure it sends an error
 * message.
 */
package cn.com.bratetec.nzpos.business.plugin;

import android.app.Activity;

import cn.com.bratetec.nzpos.business.temp.WVJBResponseCallback;
import cn.com.bratetec.nzpos.business.temp.plugin.ApiMessage;
import cn.com.bratetec.nzpos.business.temp.plugin.BasePlugin;
import cn.com.bratetec.nzpos.business.temp.plugin.PluginCreateListener;
import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.HardwareProvider;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.hardware.printer.PrintCode;

import org.json.JSONArray;

public class LedScreenPlugin extends BasePlugin {

	/**
	 * One instance per plugin object, shared by every request this plugin handles.
	 */
	private HD.HDRetryConnect mHDRetryConnect = new HD.HDRetryConnect();

	public LedScreenPlugin(Activity context) {
		super(context);
	}

	public LedScreenPlugin(Activity context, PluginCreateListener listener) {
		super(context, listener);
	}

	@Override
	protected void doRequest(JSONArray jsonarray, WVJBResponseCallback callback) {

		mHDRetryConnect.doAction(
				HardwareProvider.getProvider().getLed(),
				HD.Code.ACTION_CODE,
				new Request<>(jsonarray),
				new HD.ResponseListener<Boolean>() {
					@Override
					public void response(Response<Boolean> response) {
						if (response.isSuccessful()) {
							// The reply goes out before the printer action, so that action cannot
							// change what the page receives.
							callback.callback(ApiMessage.ok().toJSON());
							try {
								// The printer action is given a null request and a null listener,
								// so no result from it is awaited.
								HardwareProvider.getProvider().getPrinter(mContext).doAction(PrintCode.ACTION_OPEN_CRASH, null, null);
							} catch (DisconnectedException e) {
								// ignored: the response has already been sent
							}
						} else {
							callback.callback(ApiMessage.error().toJSON());
						}
					}
				});
	}

	@Override
	public String name() {
		return "ledshow";
	}

}
