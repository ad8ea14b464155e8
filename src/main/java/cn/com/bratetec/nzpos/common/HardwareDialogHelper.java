/*
 * Builds a titled, non-cancellable dialog whose content is a vertical list of hardware status rows
 * added on demand. newHardwareDialog creates the empty vertical LinearLayout and a skip-labelled
 * positive button, then wraps the builder in the nested HardwareDialog. hardwareView inflates one
 * row per distinct name, labels it and starts its ConfirmView in the progressing state; callers
 * later find that ConfirmView through getConfirmView to report the result. setPositiveTxt and
 * setNegativeTxt relabel the action buttons and attach new click callbacks.
 */
package cn.com.bratetec.nzpos.common;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.bratetec.nzpos.R;
import cn.com.bratetec.nzpos.view.ConfirmView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;

import java.util.HashMap;

public class HardwareDialogHelper {
    /**
     * 创建硬件状态对话框
     *
     * @param context  上下文对象
     * @param callback 回调
     * @return 硬件状态对话框
     */
    public static HardwareDialog newHardwareDialog(Context context, MaterialDialog.SingleButtonCallback callback) {
        // The dialog class casts its custom view to LinearLayout, so this container type must
        // match.
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("初始化")
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(ll, true)
                .positiveText("跳过")
                .onPositive(callback)
                ;
        return new HardwareDialog(builder);
    }

    /**
     * 硬件状态对话框，支持显示多条硬件的状态信息，状态显示形式为进度条，通过{@link #hardwareView(String)}返回的view找到进度条组件写状态
     * <p>
     * 动态对话框，自定义view，TextView显示硬件名称，和ConfirmView显示硬件加载状态，必须在构造的时候调用{@link Builder#customView(View, boolean)}设置
     * <p>
     * 通过{@link #setPositiveTxt(String, SingleButtonCallback)}给对话框设置 确定按钮，携带按钮点击回调
     * <p>
     * 每一条硬件都是一个条目，条目以布局 dialog_content_hardware_state 组成显示出来。每个条目默认是上面一个textview显示名称，下面一个进度条显示加载状态
     */
    public static class HardwareDialog extends MaterialDialog {
        /**
         * Maps each hardware name to its row, so repeated calls reuse the row instead of adding
         * another.
         */
        private HashMap<String, View> itemViews = new HashMap<>();

        private LinearLayout customView;

        private HardwareDialog(Builder builder) {
            super(builder);
            // Requires the builder's custom view to be a LinearLayout; otherwise the cast throws
            // ClassCastException.
            customView = (LinearLayout) getCustomView();
        }

        /**
         * 添加一个状态条目显示
         *
         * @param hardwareName 硬件名称
         * @return 当前条目view
         */
        public View hardwareView(String hardwareName) {
            // A name already present returns the existing row unchanged, keeping whatever state
            // its ConfirmView has reached.
            if (itemViews.containsKey(hardwareName)) {
                return itemViews.get(hardwareName);
            }
            View view = View.inflate(getContext(), R.layout.dialog_content_hardware_state, null);
            customView.addView(view);
            TextView statusName = getTextView(view);
            statusName.setText(hardwareName);
            ConfirmView progressView = getConfirmView(view);
            // New rows keep animating as progressing until a caller sets another state.
            progressView.animatedWithState(ConfirmView.State.Progressing);
            itemViews.put(hardwareName, view);
            return view;
        }

        public ConfirmView getConfirmView(View item) {
            return item.findViewById(R.id.hardware_progress_view);
        }

        public TextView getTextView(View item) {
            return item.findViewById(R.id.hardware_name_tv);
        }

        /**
         * 设置 确定 按钮文字和点击回调
         *
         * @param positiveTxt      按钮文字
         * @param positiveCallback 按钮点击回调
         */
        public void setPositiveTxt(String positiveTxt, SingleButtonCallback positiveCallback) {
            MDButton mdButton = getActionButton(DialogAction.POSITIVE);
            mdButton.setVisibility(View.VISIBLE);
            mdButton.setText(positiveTxt);
            // Replaces the button's existing click listener, so a click runs only the given
            // callback; with a null callback the click does nothing.
            mdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveCallback != null) {
                        positiveCallback.onClick(HardwareDialog.this, DialogAction.POSITIVE);
                    }
                }
            });
        }

        /**
         * Works like setPositiveTxt for the negative button, which this helper's builder never
         * labels, so this call is what makes that button visible.
         */
        public void setNegativeTxt(String negativeTxt, SingleButtonCallback negativeCallback) {
            MDButton mdButton = getActionButton(DialogAction.NEGATIVE);
            mdButton.setVisibility(View.VISIBLE);
            mdButton.setText(negativeTxt);
            mdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeCallback != null) {
                        negativeCallback.onClick(HardwareDialog.this, DialogAction.NEGATIVE);
                    }
                }
            });
        }
    }
}
