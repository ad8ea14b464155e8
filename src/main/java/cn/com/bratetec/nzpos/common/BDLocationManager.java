/*
 * Copies location fixes into the shared AppCache. The listener overwrites province, city,
 * district, address and coordinates on every fix, so AppCache always holds the most recent fix.
 * startLocation and stopLocation pair registration with starting and stopping the shared
 * LocationService.
 */
package cn.com.bratetec.nzpos.common;

import cn.com.bratetec.nzpos.base.App;
import cn.com.bratetec.nzpos.exotic.LocationService;
import cn.com.bratetec.nzpos.model.AppCache;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;

/**
 * 启动 App 的定位服务，把定位结果（省市区、地址、经纬度）写入 AppCache
 */
public class BDLocationManager {
    /**
     * Taken from the App instance when this object is created, so App must already have its
     * locationService.
     */
    private final LocationService mLocationService = App.getContext().locationService;

    private final BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            AppCache cache = AppCache.getCache();
            cache.setProvince(location.getProvince());
            cache.setCity(location.getCity());
            cache.setDistrict(location.getDistrict());
            // getAddrStr supplies the full address text that is stored as address.
            cache.setAddress(location.getAddrStr());
            cache.setLatitude(location.getLatitude());
            cache.setLongitude(location.getLongitude());
        }
    };

    public void startLocation() {
        // The listener is registered before start so the first fix is not missed.
        mLocationService.registerListener(mListener);
        mLocationService.start();
    }

    public void stopLocation() {
        mLocationService.unregisterListener(mListener);
        mLocationService.stop();
    }
}
