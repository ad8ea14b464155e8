/*
 * Shows a non-cancellable dialog with name and ConfirmView state rows for the LED, printer and
 * reader, plus a skip button gated by a ten-second countdown. The constructor inflates the layout
 * and builds the dialog; callers in the same package fill the rows through the getters, then call
 * showDialog and startTimer. The skip button stays disabled until the timer finishes, and
 * cancelTimer stops the timer early. Once dismissDialog closes a shown dialog, the reference is
 * dropped, so this instance cannot be shown again.
 */
package cn.com.bratetec.nzpos.common;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.bratetec.nzpos.R;
import cn.com.bratetec.nzpos.view.ConfirmView;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 各个硬件状态确认对话框
 */
@Deprecated
public class HardwareDialog {

    private TextView mTvLedName;
    private ConfirmView mCfvLed;
    private TextView mTvPrintName;
    private ConfirmView mCfvPrint;
    private TextView mTvReaderName;
    private ConfirmView mCfvReader;
    private Button mBtnSkip;
    private MaterialDialog mMaterialDialog;
    private Context mContext;

    private static final long S_TOTAL_MILLIS = 10 * 1000;
    private static final long S_COUNT_DOWN_INTERVAL = 1000;

    HardwareDialog(Context context) {
        mContext = context;
        initDialog();
    }

    /**
     * 开始倒计时
     */
    public void startTimer() {
        // The button is disabled here and enabled only by onFinish, so skipping is possible only
        // after the full 10 s.
        mBtnSkip.setEnabled(false);
        mTimer.start();
        setBtnVisibility();
    }

    /**
     * 跳过按钮隐藏状态等各处理
     */
    void setBtnVisibility() {
        if (mBtnSkip.getVisibility() != View.VISIBLE) {
            mBtnSkip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 取消倒计时
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * 跳过按钮倒计时及处理
     */
    private CountDownTimer mTimer = new CountDownTimer(S_TOTAL_MILLIS, S_COUNT_DOWN_INTERVAL) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the remaining time: with 9990 ms left, sec is 9 and the
            // label reads 跳过9s.
            long sec = millisUntilFinished / S_COUNT_DOWN_INTERVAL;
            mBtnSkip.setText("跳过" + sec + "s");
        }

        @Override
        public void onFinish() {
            // The final label drops the seconds, and the button becomes clickable.
            mBtnSkip.setText("跳过");
            mBtnSkip.setEnabled(true);
        }
    };

    /**
     * 初始化对话框样式
     */
    private void initDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_hardware_state_layout, null);
        mTvLedName = view.findViewById(R.id.tv_led_name);
        mCfvLed = view.findViewById(R.id.cfv_led);
        mTvPrintName = view.findViewById(R.id.tv_print_name);
        mCfvPrint = view.findViewById(R.id.cfv_print);
        mTvReaderName = view.findViewById(R.id.tv_reader_name);
        mCfvReader = view.findViewById(R.id.cfv_reader);
        mBtnSkip = view.findViewById(R.id.skip_btn);
        // Back presses and outside touches do not close this dialog.
        mMaterialDialog = new MaterialDialog.Builder(mContext)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(view, true)
                .build();
    }

    /**
     * 显示对话框
     */
    void showDialog() {
        if (mMaterialDialog != null) {
            mMaterialDialog.show();
        }
    }

    /**
     * 关闭对话框
     */
    void dismissDialog() {
        if (mMaterialDialog != null) {
            // The reference is cleared only when the dialog was showing; a never-shown dialog
            // stays reusable, but once the reference is cleared, showDialog does nothing.
            if (mMaterialDialog.isShowing()) {
                mMaterialDialog.dismiss();
                mMaterialDialog = null;
            }
        }
    }

    TextView getTvLedName() {
        return mTvLedName;
    }

    ConfirmView getCfvLed() {
        return mCfvLed;
    }

    TextView getTvPrintName() {
        return mTvPrintName;
    }

    ConfirmView getCfvPrint() {
        return mCfvPrint;
    }

    TextView getTvReaderName() {
        return mTvReaderName;
    }

    ConfirmView getCfvReader() {
        return mCfvReader;
    }

    Button getBtnSkip() {
        return mBtnSkip;
    }

    public MaterialDialog getMaterialDialog() {
        return mMaterialDialog;
    }

}
