/*
 * On every broadcast it receives, shows a short toast when NetWorkUtils reports no connection;
 * when connected it does nothing.
 */
package cn.com.bratetec.nzpos.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.com.bratetec.nzpos.tool.NetWorkUtils;

public class NetworkReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NetWorkUtils.isConnected(context)) {
            Toast.makeText(context, "网络异常,请核对网络是否正常！", Toast.LENGTH_SHORT).show();
        }
    }
}
