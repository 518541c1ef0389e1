/*
 * Posted by GroupChatReportCallback.onSuccess to run on the page handler, where it reads the
 * success text from GroupChatPage.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

final class GroupChatReportSuccessTask implements Runnable {
	final GroupChatReportCallback parent;

	GroupChatReportSuccessTask(GroupChatReportCallback callback) {
		super();
		parent = callback;
	}

	@Override
	public final void run() {
		// Success only shows a toast. No page state changes.
		Toast.makeText(parent.page, GroupChatPage.getOperationSuccessMessage(),
				Toast.LENGTH_SHORT).show();
	}
}
