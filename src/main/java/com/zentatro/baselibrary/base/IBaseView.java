/*
 * Package-private set of hooks that BaseActivity calls during onCreate, plus the click callback
 * inherited from View.OnClickListener.
 */
package com.zentatro.baselibrary.base;

import android.os.Bundle;
import android.view.View;

interface IBaseView extends View.OnClickListener {
    int setLayoutId();

    void initData(Bundle extras);

    void initView(Bundle savedInstanceState, View view);

    void doBusiness();

    void onWidgetClick(View view);
}
