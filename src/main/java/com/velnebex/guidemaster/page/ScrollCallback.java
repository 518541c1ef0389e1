/*
 * Callback interface a scrollable view calls when its scroll position changes.
 */
package com.velnebex.guidemaster.page;

/**
 * 垂直滚动监听回调接口
 */
public interface ScrollCallback {

    void onScrollChanged(int l, int t);
}
