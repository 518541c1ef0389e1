/*
 * Serves a fixed list of prebuilt page views to a ViewPager. Each page's view is added to the
 * pager when it is instantiated and is returned as its own key, so isViewFromObject compares by
 * identity. The view is removed again when the page is destroyed. The inherited getItemPosition
 * keeps existing pages in place when the data changes.
 */
package com.velnebex.guidemaster.ui.faceview;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

	private List<View> views;

	public ViewPagerAdapter(List<View> views) {

		this.views = views;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));

	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position));

		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
