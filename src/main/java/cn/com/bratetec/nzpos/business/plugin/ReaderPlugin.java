/*
 * Handles the "beijia" request and ignores its arguments. It calls the card reader through
 * mHDRetryConnect.doAction with HD.Code.ACTION_CODE and an empty Request. On success it returns
 * the CardInfo body inside an ok message, and on failure an error message.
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
import cn.com.bratetec.nzpos.model.CardInfo;

import org.json.JSONArray;

public class ReaderPlugin extends BasePlugin {
	
	/**
	 * One instance per plugin object, used for every request this plugin handles.
	 */
	private HD.HDRetryConnect mHDRetryConnect = new HD.HDRetryConnect();

	public ReaderPlugin(Activity activity) {
		super(activity);
	}

	public ReaderPlugin(Activity activity, PluginCreateListener listener) {
		super(activity, listener);
	}

	@Override
	protected void doRequest(JSONArray jsonarray, WVJBResponseCallback callback) {

		mHDRetryConnect.doAction(
				HardwareProvider.getProvider().getReader(mContext),
				HD.Code.ACTION_CODE,
				new Request<>(),
				new HD.ResponseListener<CardInfo>() {
					@Override
					public void response(Response<CardInfo> response) {
						if (response.isSuccessful()) {
							// The body goes into the reply only on success. The error reply
							// carries no card data.
							callback.callback(ApiMessage.ok(response.body()).toJSON());
						} else {
							callback.callback(ApiMessage.error().toJSON());
						}

					}
				});
	}

	@Override
	public String name() {
		return "beijia";
	}

}
