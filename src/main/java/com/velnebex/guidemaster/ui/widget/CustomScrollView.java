/*
 * A vertical ScrollView that leaves gestures to its children when they move more sideways than
 * vertically, and reports each vertical scroll change to an optional IntPairCallback.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	private float lastX;

	private float lastY;

	private IntPairCallback scrollViewListener = null;

	private float totalDx;

	private float totalDy;

	public CustomScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Movement is summed in absolute values over the whole gesture and reset on each down. Moves
	 * of (5, 2) then (4, -3) total 9 across and 5 down, and interception is refused while
	 * horizontal travel stays larger.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			totalDx = totalDy = 0;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float x = ev.getX(), y = ev.getY();
			totalDx += Math.abs(x - lastX);
			totalDy += Math.abs(y - lastY);
			lastX = x;
			lastY = y;
			if (totalDx > totalDy)
				return false;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			// Passes the new vertical offset first, then the old one.
			scrollViewListener.onPair(t, oldt);
		}
	}

	public void setScrollViewListener(final IntPairCallback scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

}
