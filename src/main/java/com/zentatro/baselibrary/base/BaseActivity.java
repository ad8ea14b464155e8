/*
 * Template base activity whose onCreate runs the IBaseView hooks in a fixed order: initData with
 * the launch extras, then inflating and setting the layout from setLayoutId, then initToolbar,
 * then initView with the inflated root, and finally doBusiness. Subclasses fill in only those
 * steps. The gotoActivity overloads all chain down to one method that starts another activity,
 * optionally attaches extras and optionally finishes this one.
 */
package com.zentatro.baselibrary.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseActivity extends AppCompatActivity implements IBaseView {
    protected static String TAG;
    protected BaseActivity mActivity;
    protected Context mContext;
    protected View mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "===" + this.getClass().getSimpleName();
        mActivity = this;
        mContext = this;
        // initData runs before the layout is inflated, so it must not touch views. getExtras
        // returns null when the intent carries no extras.
        initData(getIntent().getExtras());
        setBaseView(setLayoutId());
        initToolbar();
        initView(savedInstanceState, mContentView);
        doBusiness();
    }

    private void setBaseView(int layoutId) {
        mContentView = LayoutInflater.from(this).inflate(layoutId, null);
        setContentView(mContentView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void gotoActivity(Class<?> cls) {
        gotoActivity(cls, false);
    }

    protected void gotoActivity(Class<?> cls, boolean isFinish) {
        gotoActivity(cls, isFinish, null);
    }

    public void gotoActivity(Class<?> cls, boolean isFinish, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (null != bundle) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        if (isFinish) {
            mActivity.finish();
        }
    }

    @Override
    public void onClick(View v) {

    }

    protected void initToolbar() {
    }

    @Override
    public void onWidgetClick(View view) {

    }
}
