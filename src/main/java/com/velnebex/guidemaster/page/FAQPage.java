/*
 * Shows the FAQ in a browser layer and ends the first-run flow. Both the back button and the back
 * key go through finishFirstRun, which opens the index page only on the first exit. On creation it
 * also clears the guide flag once and broadcasts a clean-guide action.
 */
package com.velnebex.guidemaster.page;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class FAQPage extends BaseActivity {

	/**
	 * The first-in preference defaults to true, so on the first exit it is set to false and the
	 * index page opens with a slide; on later exits the page only finishes.
	 */
	private void finishFirstRun() {
		SharedPreferences pref = GuideMasterApp.getInstance().getPrefs();
		if (pref.getBoolean("pref_is_first_in", true)) {
			pref.edit().putBoolean("pref_is_first_in", false).commit();
			startActivity(new Intent(this, IndexPage.class));
			overridePendingTransition(R.anim.right_slide_in,
					R.anim.left_slide_out);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn:
			finishFirstRun();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BrowserLayer faqBrowser = new BrowserLayer(this, "faq");
		initPageWithView(GuideMasterApp.getInstance().getResources()
				.getString(R.string.page_title_faq), faqBrowser, R.drawable.go_back_selector);
		setPullRefreshViews(new View[] { faqBrowser});
		SharedPreferences prefs = GuideMasterApp.getInstance().getPrefs();
		if (prefs.getBoolean("pref_is_guide", true)) {
			// The flag is cleared before broadcasting, so the clean-guide action is sent only
			// while the preference is still unset or true.
			prefs.edit().putBoolean("pref_is_guide", false).commit();
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("local.CLEAN_GUIDE_ACTION"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so it takes the same first-run path as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishFirstRun();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
