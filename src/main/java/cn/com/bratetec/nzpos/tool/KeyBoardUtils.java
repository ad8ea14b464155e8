/*
 * Shows or hides the soft keyboard for an activity through its InputMethodManager, aiming at the
 * focused view or, when nothing has focus, at the window's decor view.
 */
package cn.com.bratetec.nzpos.tool;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtils extends NoInstance {

    public static void showInput(Activity activity) {
        // The decor-view fallback keeps the target non-null, since showSoftInput needs a view and
        // hideSoftInputFromWindow needs that view's window token.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        imm(activity).showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void hideInput(Activity activity) {
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        imm(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager imm(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
