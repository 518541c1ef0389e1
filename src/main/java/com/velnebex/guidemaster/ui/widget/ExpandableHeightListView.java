/*
 * A ListView that measures to the full height of all its rows and records that height in its
 * layout params when expanded is set; otherwise it measures normally.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandableHeightListView extends ListView
{

	boolean expanded = false;

	public ExpandableHeightListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ExpandableHeightListView(Context context)
	{
		super(context);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (expanded)
		{
			// 以足够大的高度测量，展开显示全部内容
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7, MeasureSpec.AT_MOST));
			// The AT_MOST cap above is 16777215 pixels. The stored height is never reset here, and
			// setExpanded requests no layout, so a change waits for the next measure.
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = getMeasuredHeight();
		} else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

}
