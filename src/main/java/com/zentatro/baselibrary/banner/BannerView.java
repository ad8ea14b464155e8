/*
 * Auto-scrolling wrapper around a ViewPager. setPages installs a fresh adapter over the data list
 * and builds a new holder view for each page. start posts a runnable on a main-looper Handler that
 * re-posts itself and moves one page per delay. The mRunning flag and removeCallbacks in pause
 * together stop the loop, and start always pauses first, so at most one runnable is ever queued.
 */
package com.zentatro.baselibrary.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：setPages 设置数据和页面 holder，start 后每隔 delayedTime 毫秒自动翻到下一页
 */
public class BannerView<T> extends FrameLayout {
    private final ViewPager mViewPager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private List<T> mDatas = new ArrayList<>();
    private BannerHolderCreator<? extends BannerViewHolder<T>> mCreator;
    private int mDelayedTime = 3000;
    private boolean mRunning;

    private final Runnable mLoopRunnable = new Runnable() {
        @Override
        public void run() {
            // Fewer than two pages ends the loop; if start ran before setPages, it must be called
            // again once data is set.
            if (!mRunning || mDatas.size() < 2) {
                return;
            }
            // Wraps to the first page: with 3 pages, item 2 goes to (2 + 1) % 3 = 0.
            mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mDatas.size());
            mHandler.postDelayed(this, mDelayedTime);
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPages(List<T> datas, BannerHolderCreator<? extends BannerViewHolder<T>> creator) {
        // The given list is kept by reference, not copied; null becomes an empty list.
        mDatas = datas == null ? new ArrayList<>() : datas;
        mCreator = creator;
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mDatas.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is keyed by the view that instantiateItem returns, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                BannerViewHolder<T> holder = mCreator.createViewHolder();
                View view = holder.createView(container.getContext());
                holder.onBind(container.getContext(), position, mDatas.get(position));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * Takes effect at the next post; a step already queued still waits the old delay.
     */
    public void setDelayedTime(int delayedTime) {
        mDelayedTime = delayedTime;
    }

    public void start() {
        // Stops a second runnable from being queued, which would move two pages per period.
        pause();
        mRunning = true;
        mHandler.postDelayed(mLoopRunnable, mDelayedTime);
    }

    public void pause() {
        mRunning = false;
        mHandler.removeCallbacks(mLoopRunnable);
    }
}
