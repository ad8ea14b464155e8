/*
 * Runs a polling loop, meant for its own thread, that keeps reading ID card data through a
 * USBIDCardManager and hands each non-null result to the registered listener. The manager is built
 * and its SAM reset lazily by init whenever none exists or the status check fails. stop clears the
 * manager and ends the loop. Set the listener before starting the thread, because onResp is called
 * without a null check.
 */
package com.zentatro.idcardlibrary.common;

import android.app.Activity;
import android.util.Log;

import com.zentatro.baselibrary.utils.LogUtils;
import com.zentatro.idcardlibrary.entity.IDCardInfo;
import com.zentatro.idcardlibrary.utils.USBIDCardManager;

public class UsbIDCardRecognition implements Runnable{
	
	private String TAG = getClass().getSimpleName();
	private Activity mContext;
	private USBIDCardManager mIDCardManager;
	/**
	 * Volatile so that a stop call from another thread is seen by the loop on its next check.
	 */
	private volatile boolean running;


	public UsbIDCardRecognition(Activity context) {
		super();
		this.mContext = context;
		this.running = true;
	}

	@Override
	public void run() {

		while(running){
			// stop() may clear the field from another thread, so the pass uses a local copy.
			USBIDCardManager manager = mIDCardManager;
			if(manager == null){
				init();
				continue;
			}
			// Any status other than 0x90 builds a fresh manager and resets it, and the read then
			// uses that new instance; if no manager is left, the pass is retried.
			if (manager.SDT_GetSAMStatus() != 0x90) {
				init();
				manager = mIDCardManager;
				if (manager == null) {
					continue;
				}
			}
			try {

				IDCardInfo idCardInfo = manager.getIDCardMsg();
				if(null != idCardInfo){
					mIDCardRecListener.onResp(idCardInfo);
				}else {
					LogUtils.eTag(TAG,"run: 读卡信息为空！");
				}
			} catch (IDCardException e) {
				LogUtils.eTag(TAG,"run: 读卡信息为空！",e);
			}

		}
	}

	/**
	 * Returns false when building or resetting throws. The field is assigned before the reset, so
	 * a failed reset still leaves the new manager in place.
	 */
	public boolean init(){

		try {
			mIDCardManager =  new USBIDCardManager(mContext);
			mIDCardManager.SDT_ResetSAM();
			return true;
		} catch (Exception e) {
			Log.w(TAG, "UsbIDCardRecognition",e);
			return false;
		}
	}

	public void stop(){

		if (mIDCardManager != null) {
			mIDCardManager = null;
		}
		running=false;
		LogUtils.eTag(TAG,"stop");
	}


	public interface IDCardRecListener{

		void onResp(IDCardInfo idCardInfo);
	}


	private IDCardRecListener mIDCardRecListener;

	public void setIDCardRecListener(IDCardRecListener listener) {
		this.mIDCardRecListener = listener;
	}
}
