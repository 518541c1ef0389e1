/*
 * ViewPager whose swiping is off until setScanScroll(true). While it is off, both touch methods
 * return false, so the pager neither intercepts nor handles touches and they go to its children or
 * parents.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不可以左右滑动的ViewPager
 */
public class UnMoveViewPager extends ViewPager {

	public UnMoveViewPager(Context context) {
		super(context);
	}
	
	public UnMoveViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private boolean scanScroll = false;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(scanScroll)
			return super.onInterceptTouchEvent(ev);
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(scanScroll)
			return super.onTouchEvent(ev);
		return false;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}
	
	/**
	 * Passing true turns swiping on; false, the default, turns it off.
	 */
	public void setScanScroll(boolean noScroll){
		this.scanScroll = noScroll;
	}
}
