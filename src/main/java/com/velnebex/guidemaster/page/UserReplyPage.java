/*
 * Shows the "userreplies" content in a BrowserLayer under the reply page title. The go-back
 * control, first_mixed_btn, closes the page; every other click is ignored.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class UserReplyPage extends BaseActivity {

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_mixed_btn: {
			finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The go_back_selector drawable is used for the control that onClick handles as
		// first_mixed_btn.
		this.initPageWithView(
				GuideMasterApp.getInstance().getResources()
						.getString(R.string.page_title_reply), new BrowserLayer(
						this, "userreplies"), R.drawable.go_back_selector);
	}
}
