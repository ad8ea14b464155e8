/*
 * Stand-in for Crosswalk's internal XWalkSettings (org.xwalk.core.internal, not served): the
 * view's settings, kept; the stand-in view has no cache or storage they would steer.
 */
package org.xwalk.core.internal;

public class XWalkSettings {
    private boolean mDomStorage, mAppCache, mFileAccess, mDatabase;
    private int mCacheMode;

    /**
     * Setters only store values that nothing reads; Crosswalk's settings steer the engine.
     */
    public void setDomStorageEnabled(boolean flag) {
        mDomStorage = flag;
    }

    public void setCacheMode(int mode) {
        mCacheMode = mode;
    }

    public void setAppCacheEnabled(boolean flag) {
        mAppCache = flag;
    }

    public void setAllowFileAccess(boolean allow) {
        mFileAccess = allow;
    }

    public void setDatabaseEnabled(boolean flag) {
        mDatabase = flag;
    }
}
