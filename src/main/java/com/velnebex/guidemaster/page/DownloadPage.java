/*
 * Shows the game download list in a browser layer under the download title, with a back button
 * that closes the page and pull-to-refresh on the browser.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class DownloadPage extends BaseActivity {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BrowserLayer downloadBrowser = new BrowserLayer(this, "game-down-list", true);
		initPageWithView(GuideMasterApp.getInstance().getResources().getString(R.string.control_download), 
				downloadBrowser, R.drawable.go_back_selector);
		// Registers the browser as the view that pull-to-refresh applies to.
		setPullRefreshViews(new View[] { downloadBrowser });
	}
}
