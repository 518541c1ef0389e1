/*
 * Shows the "userquestions" content in a BrowserLayer under the question page title. It has a back
 * button, and tapping that button (first_mixed_btn) closes the page.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class UserQuestionPage extends BaseActivity {

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_mixed_btn: {
			finish();
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The drawable passed here is used for the back control that onClick matches as
		// first_mixed_btn.
		this.initPageWithView(
				GuideMasterApp.getInstance().getResources()
						.getString(R.string.page_title_question),
				new BrowserLayer(this, "userquestions"),
				R.drawable.go_back_selector);
	}
}
