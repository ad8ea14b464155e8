/*
 * Stand-in for the Baidu map SDK's initializer (com.baidu.mapapi, not served). The stand-in
 * location client needs no map engine, so this only keeps the application context.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
