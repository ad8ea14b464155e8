/*
 * Wraps one LocationClient created with the given context. The methods pass listener registration,
 * start and stop straight through to it.
 */
package cn.com.bratetec.nzpos.exotic;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;

/**
 * 定位服务，包装百度定位客户端，App 中只创建一个
 */
public class LocationService {
    private final LocationClient mClient;

    public LocationService(Context context) {
        mClient = new LocationClient(context);
    }

    public void registerListener(BDAbstractLocationListener listener) {
        mClient.registerLocationListener(listener);
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        mClient.unRegisterLocationListener(listener);
    }

    public void start() {
        mClient.start();
    }

    public void stop() {
        mClient.stop();
    }
}
