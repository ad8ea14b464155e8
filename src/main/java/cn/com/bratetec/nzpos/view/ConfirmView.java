/*
 * Custom view that draws a circle for a status and adds a check mark or a cross in the colored
 * states. animatedWithState switches the state, redraws, and for Success or Fail schedules the end
 * callback after a fixed delay; nothing is animated, so the "end" is that timer. Each call first
 * cancels any pending callback, so only the latest state reports.
 */
package cn.com.bratetec.nzpos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 状态指示：进行中画灰色圆环，成功为绿色对勾，失败为红色叉；
 * 成功或失败的动画结束时回调 {@link OnAnimEndListener}；进行中的圆环没有结束，不回调
 */
public class ConfirmView extends View {
    /**
     * Delay in milliseconds before the end listener fires.
     */
    private static final long ANIM_DURATION = 300;

    public enum State {
        Progressing, Success, Fail
    }

    public interface OnAnimEndListener {
        void end(ConfirmView confirmView, State state);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private State mState = State.Progressing;
    private OnAnimEndListener mOnAnimEndListener;

    private final Runnable mAnimEnd = new Runnable() {
        @Override
        public void run() {
            if (mOnAnimEndListener != null) {
                // Passes mState as it is when the timer fires; every state change cancels the
                // timer, so this is the state that scheduled it.
                mOnAnimEndListener.end(ConfirmView.this, mState);
            }
        }
    };

    public ConfirmView(Context context) {
        this(context, null);
    }

    public ConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    public void animatedWithState(State state) {
        mState = state;
        invalidate();
        // Without this removal, a quick Success followed by Fail would fire two callbacks.
        removeCallbacks(mAnimEnd);
        if (state != State.Progressing) {
            postDelayed(mAnimEnd, ANIM_DURATION);
        }
    }

    public void setOnAnimEndListener(OnAnimEndListener onAnimEndListener) {
        mOnAnimEndListener = onAnimEndListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius leaves a 4-pixel margin: a 100 by 80 view gives r = 40 - 4 = 36.
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2 - 4;
        switch (mState) {
            case Success:
                mPaint.setColor(Color.rgb(46, 125, 50));
                canvas.drawLine(w * 0.2f, h * 0.5f, w * 0.45f, h * 0.75f, mPaint);
                canvas.drawLine(w * 0.45f, h * 0.75f, w * 0.8f, h * 0.25f, mPaint);
                break;
            case Fail:
                mPaint.setColor(Color.rgb(198, 40, 40));
                canvas.drawLine(w * 0.25f, h * 0.25f, w * 0.75f, h * 0.75f, mPaint);
                canvas.drawLine(w * 0.75f, h * 0.25f, w * 0.25f, h * 0.75f, mPaint);
                break;
            default:
                mPaint.setColor(Color.GRAY);
                break;
        }
        // The circle is drawn in every state in the color just set, so Success shows a green ring
        // around its check mark.
        canvas.drawCircle(w / 2, h / 2, r, mPaint);
    }
}
