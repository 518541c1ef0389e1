/*
 * Failure step of the chat login, run on the page handler. It removes the progress dialog,
 * finishes the page and shows the login-failed toast.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

final class GroupChatLoginErrorTask implements Runnable {
	final GroupChatLoginCallback parent;

	GroupChatLoginErrorTask(GroupChatLoginCallback callback) {
		super();
		parent = callback;
	}

	@Override
	public final void run() {
		parent.page.hideProgressDialog();
		// Login failure closes the page. The toast is still shown afterwards.
		parent.page.finish();
		Toast.makeText(parent.page, GroupChatPage.getLoginFailedMessage(), Toast.LENGTH_SHORT)
				.show();
	}
}
