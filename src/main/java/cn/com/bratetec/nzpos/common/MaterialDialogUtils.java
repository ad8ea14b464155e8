/*
 * Process-wide singleton that keeps at most one MaterialDialog for update checks, errors and
 * download progress. showUpdate and showProgress reuse the current dialog when one exists and only
 * change its title or content. dismissDialog closes the dialog and clears the reference, so the
 * next call builds a fresh one. showError always builds and shows a new dialog.
 */
package cn.com.bratetec.nzpos.common;

import android.app.Activity;
import android.content.Context;

import cn.com.bratetec.nzpos.R;

import com.afollestad.materialdialogs.MaterialDialog;

public class MaterialDialogUtils {
    private static final String TAG = "===" + MaterialDialogUtils.class.getSimpleName() + "::";

    private MaterialDialog mMaterialDialog;

    private volatile static MaterialDialogUtils sInstance;

    public static MaterialDialogUtils getInstance() {
        MaterialDialogUtils i;
        // Double-checked locking: the volatile field plus the second check inside the lock ensure
        // only one instance is created, and the local copy avoids a second volatile read.
        if ((i = sInstance) == null) {
            synchronized (MaterialDialogUtils.class) {
                if ((i = sInstance) == null) {
                    i = new MaterialDialogUtils();
                    sInstance = i;
                }
            }
        }

        return i;
    }

    public void dismissDialog() {
        if (mMaterialDialog != null) {
            if (mMaterialDialog.isShowing()) {
                mMaterialDialog.dismiss();
            }
            mMaterialDialog = null;
        }
    }

    public void showUpdateApk(Context context) {
        showUpdate(context, "正在检查版本更新...");
    }

    public void showUpdateResource(Context context) {
        showUpdate(context, "正在检查资源更新...");
    }

    public void showUpdate(Context context, CharSequence title) {
        if (mMaterialDialog == null) {
            mMaterialDialog = new MaterialDialog.Builder(context)
                    .title(title)
                    .content("请耐心等待...")
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .build();
        } else {
            // A reused dialog keeps its earlier content and style; only the title changes.
            mMaterialDialog.setTitle(title);
        }
        mMaterialDialog.show();
    }

    public void showError(Activity activity, CharSequence content, MaterialDialog.SingleButtonCallback retryCallback) {
        mMaterialDialog = new MaterialDialog.Builder(activity)
                .title(R.string.txt_dialog_error)
                .content(content)
                .canceledOnTouchOutside(false)
                .negativeText(R.string.txt_dialog_positive)
                .onNegative((dialog, dialogAction) -> activity.finish())
                .positiveText(R.string.txt_dialog_retry)
                .onPositive((dialog, which) -> {
                    // Clearing the reference first lets the retry's showUpdate build a new
                    // progress dialog instead of retitling this error dialog.
                    mMaterialDialog = null;
                    retryCallback.onClick(dialog, which);
                })
                .show();
    }

    public void showProgress(Context context, CharSequence title) {
        String content = "下载" + title;
        if (mMaterialDialog == null) {
            // Uses a determinate bar with a maximum of 100 that shows its min/max numbers.
            mMaterialDialog = new MaterialDialog.Builder(context)
                    .canceledOnTouchOutside(false)
                    .progress(false, 100, true)
                    .content(content)
                    .build();
        } else {
            mMaterialDialog.setContent(content);
        }
        mMaterialDialog.show();
    }
}
