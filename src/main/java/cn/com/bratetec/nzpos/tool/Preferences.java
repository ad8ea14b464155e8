/*
 * Keeps app settings in the private SharedPreferences file "nzpos" and reopens it through
 * Utils.getContext on every call, so that context must be set before any method runs.
 */
package cn.com.bratetec.nzpos.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentatro.baselibrary.utils.Utils;

/**
 * 应用的持久配置：更新提示标记、vue 资源版本
 */
public class Preferences extends NoInstance {
    private static final String NAME = "nzpos";
    private static final String UPDATE_TAG = "update_tag";
    private static final String VUE_VERSION = "vue_version";

    private static SharedPreferences sp() {
        return Utils.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putUpdateTag(boolean tag) {
        sp().edit().putBoolean(UPDATE_TAG, tag).apply();
    }

    /**
     * Gives false when the tag was never written.
     */
    public static boolean getUpdateTag() {
        return sp().getBoolean(UPDATE_TAG, false);
    }

    public static int getVueVersion() {
        // Gives 0 when no version has been stored yet.
        return sp().getInt(VUE_VERSION, 0);
    }

    public static void applyVueVersion(int version) {
        // apply changes the in-memory value at once and writes it to disk in the background.
        sp().edit().putInt(VUE_VERSION, version).apply();
    }
}
