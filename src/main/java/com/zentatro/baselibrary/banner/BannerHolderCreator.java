/*
 * BannerView calls createViewHolder inside every instantiateItem and never reuses holders.
 */
package com.zentatro.baselibrary.banner;

/**
 * 为每一页创建一个新的 holder
 */
public interface BannerHolderCreator<VH extends BannerViewHolder> {
    VH createViewHolder();
}
