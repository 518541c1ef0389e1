/*
 * Shows the page's error-exit tip as a short toast and then finishes the chat page.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

final class GroupChatErrorExitTask implements Runnable {
	final GroupChatPage page;

	GroupChatErrorExitTask(GroupChatPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		Toast.makeText(page, GroupChatPage.errorExitTip(), Toast.LENGTH_SHORT).show();
		page.finish();
	}
}
