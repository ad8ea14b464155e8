/*
 * Stand-in for Crosswalk's XWalkPreferences (org.xwalk.core, not served): engine-wide switches,
 * kept by name.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Boolean> sValues = new HashMap<>();

    public static synchronized void setValue(String key, boolean enabled) {
        // Only stored; Crosswalk applies it engine-wide.
        sValues.put(key, enabled);
    }
}
