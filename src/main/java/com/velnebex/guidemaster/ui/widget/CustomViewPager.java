/*
 * A ViewPager that stops intercepting a gesture once the finger has moved more than 15 pixels
 * vertically from where it went down, leaving vertical drags to its children.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{

	private float lastTouchY;

	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomViewPager(Context context)
	{
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			lastTouchY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// lastTouchY is set only on down, so dY is the total vertical travel in raw screen
			// pixels, not the change since the last move.
			float dY = Math.abs(ev.getRawY() - lastTouchY);
			if (dY > 15)
			{
				return false;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
