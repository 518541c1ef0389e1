/*
 * Reports a failed group join as a short toast and then closes the page. The tip depends on
 * whether the device has a network connection at that moment.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

import com.velnebex.guidemaster.util.DeviceUtil;

final class GroupChatJoinFailureTask implements Runnable {
	final GroupChatPage page;

	GroupChatJoinFailureTask(GroupChatPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		if (!DeviceUtil.isNetworkAvailable()) {
			Toast.makeText(page, GroupChatPage.joinNoNetworkTip(), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(page, GroupChatPage.joinFailedTip(), Toast.LENGTH_SHORT).show();
		}
		// The page finishes in both branches, so it never stays open after this task runs.
		page.finish();
	}
}
