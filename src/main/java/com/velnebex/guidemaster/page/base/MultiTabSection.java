/*
 * A reusable view version of the tab-plus-pager layout, inflated from
 * R.layout.base_multitab_section. The tab strip is held through the TabSectionCallback interface,
 * pager callbacks are forwarded to it, and its radio checks move the pager. A bottom area can hold
 * one replaceable extra view next to the view the layout already places there. Every constructor
 * inflates the layout first, so initViews can find its children.
 */
package com.velnebex.guidemaster.page.base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.ui.widget.TrackHorTabView;
import com.velnebex.guidemaster.util.DisplayUtil;

public class MultiTabSection extends BaseView implements ViewPager.OnPageChangeListener {
	/**
	 * Declared through the interface, but initViews always assigns the TrackHorTabView from the
	 * layout, which applyTabWidth relies on when it casts.
	 */
	protected TabSectionCallback tabView;
	protected ViewPager viewPager;

    private ViewGroup bottomContent;
    private View bottomView;

	public MultiTabSection(Context context) {
		super(context, R.layout.base_multitab_section);
        initViews();
	}

    public MultiTabSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.base_multitab_section);
        initViews();
    }

    public MultiTabSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.layout.base_multitab_section, defStyle);
        initViews();
    }

    private void initViews() {
        bottomContent = (ViewGroup) findViewById(R.id.bottom_content);
        tabView = (TrackHorTabView) findViewById(R.id.track_tabview);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
    }

	protected final void setTabs(String[] headers, View[] views) {
        // On a length mismatch the error is logged and the pager keeps its old adapter.
        if(headers.length != views.length) {
            CrashLogger.logError("tab count does not match viewpager child count");
        } else {
            TabViewAdapter tabAdapter = new TabViewAdapter(views);
            viewPager.setAdapter(tabAdapter);
            tabView.setTabs(headers, new RadioGroup.OnCheckedChangeListener() {
                public final void onCheckedChanged(RadioGroup group, int id) {
                    View checkedButton = group.findViewById(id);
                    int idx = group.indexOfChild(checkedButton);
                    // Only moves the pager when the checked index differs from the current item,
                    // with a smooth scroll.
                    if (idx >= 0 && viewPager.getCurrentItem() != idx) {
                        viewPager.setCurrentItem(idx, true);
                    }
                }
            });
        }
	}

    public final ViewGroup getBottomContent() {
        return bottomContent;
    }

	protected final void selectTab(int tab) {
		viewPager.setCurrentItem(tab);
		// Also pushes a zero-offset scroll for the tab straight to the tab strip.
		onPageScrolled(tab, 0.0F, 0);
	}

	protected final void applyTabWidth() {
		((TrackHorTabView) tabView).setTabWidth(DisplayUtil.dpToPx(getContext(), 75.0F));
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

    public void setBottomContentView(View view) {
        if (bottomView != view) {
            // Index 0 is the layout's own child and stays; only the view at index 1 is replaced.
            // The same view again does nothing, and null hides the area.
            if (bottomContent.getChildCount() > 1) {
                bottomContent.removeViewAt(1);
            }

            bottomView = view;
            if (bottomView == null) {
                bottomContent.setVisibility(GONE);
            } else {
                bottomContent.setVisibility(VISIBLE);
                bottomContent.addView(bottomView);
            }
        }
    }

	/**
	 * Holds the same view instances across page creation and removal; a view can only be added
	 * while it has no other parent.
	 */
	public class TabViewAdapter extends PagerAdapter {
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
