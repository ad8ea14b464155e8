/*
 * BannerView calls createView and then onBind with the page position and its item.
 */
package com.zentatro.baselibrary.banner;

import android.content.Context;
import android.view.View;

public interface BannerViewHolder<T> {
    View createView(Context context);

    void onBind(Context context, int position, T data);
}
