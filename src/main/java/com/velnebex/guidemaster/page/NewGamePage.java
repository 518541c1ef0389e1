/*
 * Shows two tabs of new-game web lists, one of game info and one of hot items, each a BrowserLayer
 * inside the shared tab layout, opening on the tab named by the "select_type" extra.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.MultiTabActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

import java.io.Serializable;

/**
 * 新游简介 包括两个TAB，新游简介&热点简历
 */
public class NewGamePage extends MultiTabActivity {

	private View[] tabViews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initTabPage(GuideMasterApp.getInstance().getResources()
				.getString(R.string.page_title_new_game),
				new int[] { R.drawable.go_back_selector });

		tabViews = new View[] {
				new BrowserLayer(this, "newGameList", true),
				new BrowserLayer(this, "newGameHostList", true) };

		setTabs(new String[] {
				GuideMasterApp.getInstance().getResources()
						.getString(R.string.new_game_info),
				GuideMasterApp.getInstance().getResources()
						.getString(R.string.new_game_hot) }, tabViews);

		Serializable selectType = getIntent()
				.getSerializableExtra("select_type");
		// An absent extra counts as 1, and 1 leaves the tab chosen by setTabs; any other value,
		// such as 0, is passed to selectTab.
		int type = selectType == null ? 1 : (Integer) selectType;
		if (1 != type) {
			selectTab(type);
		}
	}

	/**
	 * Only the back button is handled; it closes the page.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_mixed_btn:
			finish();
			break;
		}
	}
}
