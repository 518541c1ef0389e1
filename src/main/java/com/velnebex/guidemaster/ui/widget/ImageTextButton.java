/*
 * A horizontal container that takes every touch itself and relays presses and releases by hand to
 * two views: the first child of the RelativeLayout held by its MixedButton child, and its own
 * second child. Both views therefore get the same down and up events.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ImageTextButton extends LinearLayout{

	public ImageTextButton(Context context) {
		super(context);
	}
	
	public ImageTextButton(Context context , AttributeSet attributeSet){
		super(context, attributeSet);
	}
	
	public ImageTextButton(Context context , AttributeSet attributeSet , int defStyle){
		super(context, attributeSet, defStyle);
	}
	
	/**
	 * Returning true for every event keeps the children from receiving touches directly; they only
	 * see what onTouchEvent forwards.
	 */
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In fact we do not want to give anyone a chance to steal our
        // touch events
        return true;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN and ACTION_UP are forwarded. The casts require child 0 to be a
		// MixedButton whose child 0 is a RelativeLayout; otherwise a ClassCastException is thrown.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			RelativeLayout parent1 = (RelativeLayout)((MixedButton)this.getChildAt(0)).getChildAt(0);
			View origin = parent1.getChildAt(0);
			origin.onTouchEvent(event);
			View childs = this.getChildAt(1);
			childs.onTouchEvent(event);
			break;
			
		case MotionEvent.ACTION_UP:
			parent1 = (RelativeLayout)((MixedButton)this.getChildAt(0)).getChildAt(0);
			origin = parent1.getChildAt(0);
			origin.onTouchEvent(event);
			childs = this.getChildAt(1);
			childs.onTouchEvent(event);
            break;
		}
		
		return super.onTouchEvent(event);
	}

}
