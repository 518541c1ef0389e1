/*
 * Shows a guide list in a browser layer, with the game name from the launching intent as the
 * page's first argument and a back button that closes the page. The page has nothing else: besides
 * the back click it keeps no state and handles no other events.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class GuideListPage extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String gameName = getIntent().getStringExtra("gameName");
		initPageWithView(gameName, new BrowserLayer(this, "guide-list"), R.drawable.go_back_selector);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.first_mixed_btn:
				finish();
				break;
		}
	}
}
