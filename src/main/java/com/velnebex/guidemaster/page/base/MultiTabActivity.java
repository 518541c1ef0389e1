/*
 * An activity base for a titled page with a tab strip above a ViewPager, each kept in step with
 * the other. Call initTabPage first, because it finds tabView and viewPager, which setTabs and
 * bindTabs use. Pager callbacks are passed to the tab view, and checking a tab moves the pager.
 * loadBrowserTab reloads a browser tab only the first time it is requested and records that in a
 * bit mask.
 */
package com.velnebex.guidemaster.page.base;

import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.ui.widget.TrackHorTabView;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;

public abstract class MultiTabActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {
	/**
	 * Bit n is set once tab n's browser content has been reloaded.
	 */
	private int loadedTabsMask;
	private int selectedTab;
	protected TabViewAdapter tabAdapter;
	private int tabCount;
	protected TrackHorTabView tabView;
	protected ViewPager viewPager;

	protected final void applyTabWidth() {
		tabView.setTabWidth(DisplayUtil.dpToPx(this, 75.0F));
	}

	protected final void selectTab(int tab) {
		viewPager.setCurrentItem(tab);
		// The tab view is also told directly that the pager sits at this tab with zero offset.
		onPageScrolled(tab, 0.0F, 0);
	}

	protected final void initTabPage(String title, int... buttonRes) {
		super.showPageWithLayoutId(title, R.layout.base_multitab_page,
				buttonRes);
		tabView = (TrackHorTabView) findViewById(R.id.track_tabview);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setOnPageChangeListener(this);
	}

	protected final void setTabs(String[] headers, View[] views) {
		bindTabs(headers, views);
	}

	protected final void loadBrowserTab(int tabIndex) {
		if (tabIndex != 0) {
			// Each tab index maps to one bit: tab 3 gives flag 8. Tab 0 is skipped, so it is never
			// reloaded here.
			int tabFlag = (int) Math.pow(2.0D, tabIndex);
			if ((loadedTabsMask & tabFlag) == 0) {
				View tabContent = tabAdapter.getViews()[tabIndex];
				if (tabContent != null && tabContent instanceof BrowserLayer) {
					((BrowserLayer) tabContent).reloadUri();
					loadedTabsMask |= tabFlag;
				}
			}
		}
	}

	protected final void bindTabs(String[] headers, View[] views) {
		// On a length mismatch the error is logged and the existing adapter and tabs are left as
		// they were.
		if (headers.length != views.length) {
			CrashLogger.logError("tab count does not match viewpager child count");
		} else {
			tabCount = headers.length;
			selectedTab = 0;
			tabAdapter = new TabViewAdapter(views);
			viewPager.setAdapter(tabAdapter);
			tabView.setTabs(headers, new RadioGroup.OnCheckedChangeListener() {
				public final void onCheckedChanged(RadioGroup group, int id) {
					View checkedButton = group.findViewById(id);
					int idx = group.indexOfChild(checkedButton);
					// The index is taken from the checked radio button's position in the group; a
					// check that already matches the pager does not call setCurrentItem again.
					if (idx >= 0 && viewPager.getCurrentItem() != idx) {
						viewPager.setCurrentItem(idx, true);
					}
				}
			});
		}
	}

	public abstract void onClick(View view);

	public void onConfigurationChanged(Configuration cfg) {
		super.onConfigurationChanged(cfg);
		tabView.refreshLayout();
	}

	public void onPageScrollStateChanged(int idx) {
	}

	public void onPageScrolled(int idx, float whatever, int whatev) {
		if (this.tabView != null) {
			this.tabView.onPageScrolled(idx, whatever, whatev);
		}
	}

	public void onPageSelected(int idx) {
		if (tabView != null) {
			tabView.onPageSelected(idx);
		}
	}

	/**
	 * Pages are the caller's own view instances, added when created and removed when destroyed;
	 * each view serves as its own key, so identity comparison finds it.
	 */
	protected class TabViewAdapter extends PagerAdapter {
		private View[] views;

		public TabViewAdapter(View[] views) {
			this.views = views;
		}

		public final View[] getViews() {
			return views;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views[position]);
		}

		public int getCount() {
			return views.length;
		}

		public Object instantiateItem(ViewGroup collection, int position) {
			collection.addView(views[position]);
			return views[position];
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
