/*
 * Uses the forum list browser as the whole content view and passes its web view's vertical scroll
 * events on through VerticalScrollSource. Pressing back twice within two seconds deletes a
 * directory under the app's data folder and closes the page, while a single press only shows a
 * hint toast.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

import java.io.File;

public class ForumListPage extends BaseActivity implements VerticalScrollSource{

	private long lastBackTime;
	private BrowserLayer browser;

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		browser = new BrowserLayer(this, "forumList");
		setContentView(browser);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long curTime = System.currentTimeMillis();
			// lastBackTime changes on every press: presses at 10,000 and 11,500 ms are 1,500 apart
			// and quit, but 10,000 then 13,000 only shows the hint. Starting from 0, the first
			// press never quits.
			if (curTime - lastBackTime <= 2000) {
				// The deleted path is the parent of the files directory joined with
				// FileStore.dirSuffix.
				FileStore.deleteFileAt(getFilesDir().getParent()
						+ File.separator + FileStore.dirSuffix);
				finish();

			} else {
				Toast.makeText(this,
						getText(R.string.state_press_once_to_quit),
						Toast.LENGTH_SHORT).show();
			}
			lastBackTime = curTime;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setOnVerticalScrolledListener(ScrollCallback callback) {
		// browser is assigned in onCreate, so this must not be called before that.
		browser.webView.setOnVerticalScrolledListener(callback);
	}
}
