/*
 * Exposes methods to page script through the Crosswalk JavascriptInterface annotation. Each method
 * except getNoticeFlag is posted to a main-looper Handler, so presentation and preference updates
 * run on the UI thread after the call returns. getNoticeFlag answers at once on the calling
 * thread.
 */
package cn.com.bratetec.nzpos.base;

import android.os.Handler;
import android.os.Looper;

import cn.com.bratetec.nzpos.activity.DifferentDislay;
import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.tool.Preferences;

import org.xwalk.core.JavascriptInterface;

public class WebAndroidInterface {
	/**
	 * May be null, and each posted task checks for that, so calls made while there is no
	 * presentation are dropped.
	 */
	private DifferentDislay mPresentation;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public WebAndroidInterface(DifferentDislay presentation) {
		mPresentation = presentation;
	}

	@JavascriptInterface
	public void changePage(String content) {
		mHandler.post(() -> {
			if (mPresentation != null) {
				mPresentation.changePage(content);
			}
		});
	}

	@JavascriptInterface
	public void sendData(String content) {
		mHandler.post(() -> {
			if (mPresentation != null) {
				mPresentation.receiveData(content);
			}
		});
	}

	@JavascriptInterface
	public void setNoticeFlag(boolean flag) {
		mHandler.post(() -> {
			Preferences.putUpdateTag(flag);
		});
	}

	@JavascriptInterface
	public String getNoticeFlag() {
		// Returns three comma-separated fields: the stored update tag, the app version name and a
		// constant false. For example, a tag of true gives "true,<version name>,false".
		return Preferences.getUpdateTag() + "," + AppConfig.AppVersionName + ",false";
	}

	@JavascriptInterface
	public void sendSaleData(String type, String data) {

		mHandler.post(() -> {
			if (mPresentation != null) {
				mPresentation.receiveSaleData(type, data);
			}
		});
	}
}
