/*
 * Shows a swipeable series of full-screen guide images, one page per drawable in the
 * user_guide_images array, and then opens IndexPage. onCreate makes a ViewPager the whole content,
 * fills pageViews through loadGuideItems, and only then hands that list to GuidePageAdapter. A
 * page-change listener keeps currentPage up to date. The guide leaves for IndexPage when the
 * explore area on the last page is tapped, or when a drag starts and ends on the last page without
 * moving further.
 */
package com.velnebex.guidemaster.page;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnebex.guidemaster.R;

import java.util.ArrayList;

public class UserGuidePage extends Activity implements View.OnClickListener {
	/**
	 * Views built once by loadGuideItems and shared with the adapter, so the list must be filled
	 * before setAdapter.
	 */
	private ArrayList<View> pageViews;
	/**
	 * Written by onPageScrolled and read when a drag starts and when scrolling settles.
	 */
	private int currentPage;

	/**
	 * Serves views that were built ahead of time, so each page object is the view itself, which is
	 * why isViewFromObject compares identity.
	 */
	protected class GuidePageAdapter extends PagerAdapter {
		public GuidePageAdapter(ArrayList<View> pages) {
			this.pages = pages;
		}

		private ArrayList<View> pages;

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	private void loadGuideItems(){
		this.pageViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		TypedArray guideImages=getResources().obtainTypedArray(R.array.user_guide_images);
		int imageCount = guideImages.length();
		for(int i=0; i<imageCount;i++){
			View pageView = inflater.inflate(R.layout.user_guide_item, null);
			ImageView guideImage = (ImageView)pageView.findViewById(R.id.image);
			guideImage.setImageDrawable(guideImages.getDrawable(i));
			// Only the final page shows the clickable explore layout; with 3 images that is i ==
			// 2.
			if(i==imageCount-1){
				LinearLayout exploreLayout = (LinearLayout)pageView.findViewById(R.id.expore_layout);
				exploreLayout.setOnClickListener(this);
				exploreLayout.setVisibility(View.VISIBLE);
			}
			pageViews.add(pageView);
		}
		
	}
	

	@Override
	public void onClick(View view) {
		Intent showUserGuidePage = new Intent(this, IndexPage.class);
		this.startActivity(showUserGuidePage);
		overridePendingTransition(R.anim.right_slide_in,
				R.anim.left_slide_out);
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewPager userGuideView = new ViewPager(this);
		setContentView(userGuideView);

		this.loadGuideItems();
		userGuideView.setAdapter(new GuidePageAdapter(pageViews));

		userGuideView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public int dragStartPosition;
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Records where the drag began so that the idle check can tell a push against the
				// end from a swipe that just arrived at the last page.
				if(state==ViewPager.SCROLL_STATE_DRAGGING){
					dragStartPosition = currentPage;
				}
				// With 4 pages, a swipe from index 2 to 3 starts at 2, so the guide stays open; a
				// second drag at index 3 starts and ends at 3 and opens IndexPage.
				if (state == ViewPager.SCROLL_STATE_IDLE &&
						dragStartPosition==currentPage && currentPage == pageViews.size()-1 && !userGuideView.canScrollHorizontally(1)) {
					Intent showUserGuidePage = new Intent(UserGuidePage.this, IndexPage.class);
					UserGuidePage.this.startActivity(showUserGuidePage);
					overridePendingTransition(R.anim.right_slide_in,
							R.anim.left_slide_out);
					UserGuidePage.this.finish();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the leftmost visible page, so during a swipe it holds the lower of
				// the two indices.
				currentPage = position;
				
			}

			@Override
			public void onPageSelected(int position) {
			}
		});
	}
}
