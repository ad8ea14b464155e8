/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location, not served). It hands
 * on to Android's LocationManager for the fix and to Geocoder for the address.
 */
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context mContext;
    private final LocationManager mLocationManager;
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mStarted;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    @SuppressLint("MissingPermission")
    public void start() {
        if (mStarted || mLocationManager == null) {
            return;
        }
        mStarted = true;
        for (String provider : mLocationManager.getProviders(true)) {
            try {
                // Every enabled provider is asked for fixes each 1000 ms, whatever the caller
                // wants. The Baidu SDK instead takes the interval and sources from
                // LocationClientOption.
                mLocationManager.requestLocationUpdates(provider, 1000, 0, mLocationListener, Looper.getMainLooper());
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null) {
                    deliver(last);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (mStarted && mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mStarted = false;
    }

    private void deliver(Location location) {
        String province = null, city = null, district = null, addr = null;
        try {
            List<Address> addresses = new Geocoder(mContext, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address a = addresses.get(0);
                province = a.getAdminArea();
                city = a.getLocality();
                district = a.getSubLocality();
                addr = a.getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Coordinates stay in Android's WGS-84 rather than Baidu's gcj02 or bd09ll. The address
        // fields are null when geocoding finds nothing or fails.
        BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(), province, city, district, addr);
        for (BDAbstractLocationListener listener : mListeners) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
