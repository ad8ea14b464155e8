/*
 * Keeps the Application passed to init and tracks activities through lifecycle callbacks. Creation
 * adds an activity to sActivityList and destruction removes it, while created, started or resumed
 * activities become the weakly referenced top activity. getContext and getApp throw until init has
 * run. isFastClick debounces taps with one shared timestamp.
 */
package com.zentatro.baselibrary.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class Utils {
    private static Application sApplication;
    public static WeakReference<Activity> sTopActivityWeakRef;
    public static List<Activity> sActivityList = new LinkedList<>();
    /**
     * These callbacks are registered only in init, so activities created before that call are
     * never added to the list.
     */
    private static Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            sActivityList.add(activity);
            Utils.setTopActivityWeakRef(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Utils.setTopActivityWeakRef(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Utils.setTopActivityWeakRef(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            sActivityList.remove(activity);
        }
    };

    private Utils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static void init(Application app) {
        sApplication = app;
        sApplication.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    public static Context getContext() {
        if (null != sApplication) {
            return sApplication.getApplicationContext();
        }
        throw new NullPointerException("u should init first");
    }

    public static Application getApp() {
        if (null != sApplication) {
            return sApplication;
        }
        throw new NullPointerException("u should init first");
    }

    private static void setTopActivityWeakRef(Activity activity) {
        // A new WeakReference is created only when the activity differs from the current referent.
        // This includes the case where the old referent was cleared and get returns null.
        if (null == sTopActivityWeakRef || !activity.equals(sTopActivityWeakRef.get())) {
            sTopActivityWeakRef = new WeakReference<>(activity);
        }
    }

    private static long mLastClick = 0;
    private static final long CLICK_INTERVAL = 200;

    // Returns true when called again within CLICK_INTERVAL ms of the last accepted click.
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // With clicks at 1000 ms and 1150 ms, the second returns true and leaves mLastClick at
        // 1000. A click at 1250 returns false and becomes the new reference. The first call
        // returns false because mLastClick starts at 0.
        if (now - mLastClick >= CLICK_INTERVAL) {
            mLastClick = now;
            return false;
        }
        return true;
    }
}
