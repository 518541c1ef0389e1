/*
 * Builds a tabbed page of eight browser layers, each paired with a title. When a tab is selected,
 * it logs an analytics event named after that tab and stores the tab's category id in its own
 * intent as the typeId extra. Then it loads that tab's browser. Tabs that have no category store
 * typeId 0.
 */
package com.velnebex.guidemaster.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.MultiTabActivity;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.umeng.analytics.MobclickAgent;

/**
 * 今日焦点
 *
 */
public class HotDotPage extends MultiTabActivity {

	// tab索引值
	private final int recommendTab = 0;
	private final int subjectTab = 1;
	private final int brokeTab = 2;
	private final int testTab = 3;
	private final int businessTab = 4;
	private final int hotPostTab = 5;
	private final int guideTab = 6;
	private final int galleryTab = 7;

	private View[] tabViews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTabPage(GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_hot_dot), new int[] { R.drawable.go_back_selector });
		applyTabWidth();

		// 各tab页
		tabViews = new View[] { new BrowserLayer(this, "index", true), new BrowserLayer(this, "type-question", false), new BrowserLayer(this, "type-question", false), new BrowserLayer(this, "type-question", false), new BrowserLayer(this, "type-question", false), new BrowserLayer(this, "hot-post", false), new BrowserLayer(this, "latest-news", false), new BrowserLayer(this, "type-question", false) };
		// tab标签名
		String[] tabTitles = new String[] { GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_recommend), GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_subject), GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_broke), GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_test), GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_business), GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_hot_post), GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_guide), GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_gallery) };
		// Titles and views pair by array index, in the same order as the tab index constants that
		// onPageSelected switches on.
		setTabs(tabTitles, tabViews);
		// The same eight views are also registered for pull refresh.
		setPullRefreshViews(tabViews);
		// The touch offset is 85 dp converted to pixels for the screen's density.
		setTouchOffset(DisplayUtil.dpToPx(this, 85.0F));
	}

	// 返回键监听
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.first_mixed_btn:
				finish();
				break;
		}
	}

	// 页面选择监听
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// Stays 0 for the recommend, hot post and guide tabs, and for any position outside the
		// eight constants.
		int typeId = 0;
		switch (position) {
			case recommendTab:
				MobclickAgent.onEvent(this, "index_hottab", "recommend");
				break;
			case subjectTab:
				MobclickAgent.onEvent(this, "index_hottab", "seminar");
				// The subject tab's category id.
				typeId = 13;
				break;
			case brokeTab:
				MobclickAgent.onEvent(this, "index_hottab", "revelation");
				typeId = 6; // 爆料揭秘的ID
				break;
			case testTab:
				MobclickAgent.onEvent(this, "index_hottab", "evaluate");
				typeId = 7; // 测评的ID
				break;
			case businessTab:
				MobclickAgent.onEvent(this, "index_hottab", "trade");
				typeId = 14; // 交易的ID
				break;
			case hotPostTab:
				MobclickAgent.onEvent(this, "index_hottab", "hottopic");
				break;
			case guideTab:
				MobclickAgent.onEvent(this, "index_hottab", "guide");
				break;
			case galleryTab:
				MobclickAgent.onEvent(this, "index_hottab", "image");
				typeId = 9; // 图廊的ID
				break;
		}

		// 将分类id传入
		Intent intent = getIntent();
		// The extra is written and setIntent is called before the tab loads, so later getIntent
		// calls see the last selected tab's id. For example, selecting position 2 stores 6.
		intent.putExtra("typeId", typeId);
		setIntent(intent);
		// 加载网页
		loadBrowserTab(position);
	}

}
