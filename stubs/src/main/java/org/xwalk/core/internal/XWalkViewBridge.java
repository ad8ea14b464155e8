/*
 * Stand-in for Crosswalk's internal XWalkViewBridge (org.xwalk.core.internal, not served): holds
 * the view's settings.
 */
package org.xwalk.core.internal;

public class XWalkViewBridge {
    private final XWalkSettings mSettings = new XWalkSettings();

    public XWalkSettings getSettings() {
        return mSettings;
    }
}
