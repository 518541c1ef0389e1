/*
 * A GridView whose height covers all of its rows when its layout height is wrap_content.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class CustomGridView extends GridView {

	public CustomGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGridView(final Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int heightSpec = heightMeasureSpec;
		// AT_MOST with a very large size lets GridView measure every row, and shifting by 2 keeps
		// the size within the bits a MeasureSpec holds. Layout params must already be set, because
		// their height is read here.
		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
			heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightSpec);
	}

	public CustomGridView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

}
