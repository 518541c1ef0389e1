/*
 * Reports whether the text can scroll further up or down, working from its own vertical scroll
 * offset, range and extent.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    public boolean canScrollVertically(int direction){

        final int offset = computeVerticalScrollOffset();
        final int range = computeVerticalScrollRange()-
                computeVerticalScrollExtent();
        // range is the scrollable distance. With range 500 and extent 200 it is 300, so scrolling
        // down is reported until the offset reaches 299, and a distance of zero reports no
        // scrolling in either direction.
        if (range == 0) return false;
        if (direction <0){
            return offset>0;
        }
        else {
            return offset <range -1;
        }
    }
}
