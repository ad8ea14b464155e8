/*
 * Handles the "closeapp" request from page script by asking for confirmation in a dialog. On the
 * positive button it shows the navigation bar again and finishes the host activity. The negative
 * button only closes the dialog.
 */
package cn.com.bratetec.nzpos.business.plugin;

import android.app.Activity;

import cn.com.bratetec.nzpos.R;
import cn.com.bratetec.nzpos.business.temp.WVJBResponseCallback;
import cn.com.bratetec.nzpos.business.temp.plugin.BasePlugin;
import cn.com.bratetec.nzpos.business.temp.plugin.PluginCreateListener;
import cn.com.bratetec.nzpos.tool.Ui;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;

public class CloseAppPlugin extends BasePlugin {

	public CloseAppPlugin(Activity context) {
		super(context);
	}

	public CloseAppPlugin(Activity context, PluginCreateListener listener) {
		super(context, listener);
	}

	@Override
	protected void doRequest(JSONArray jsonarray, WVJBResponseCallback callback) {

		new MaterialDialog.Builder(mContext) //
				.title("退出应用") //
				.content("确定要退出吗？") //
				.positiveText(R.string.txt_dialog_positive) //
				.negativeText(R.string.txt_dialog_negative) //
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// The navigation bar is restored first, because the launch screen hid it,
						// and finishing the activity would otherwise leave it hidden.
						Ui.Compat.handleShowNavigationBar(mContext);
						mContext.finish();
					}
				}).show();
	}

	@Override
	public String name() {
		return "closeapp";
	}

}
