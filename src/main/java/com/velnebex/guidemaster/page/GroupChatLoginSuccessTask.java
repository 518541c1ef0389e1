/*
 * Success step of the chat login on the page handler. It starts the group-info request before
 * hiding the progress dialog.
 */
package com.velnebex.guidemaster.page;

final class GroupChatLoginSuccessTask implements Runnable {
	final GroupChatLoginCallback parent;

	GroupChatLoginSuccessTask(GroupChatLoginCallback callback) {
		super();
		parent = callback;
	}

	@Override
	public final void run() {
		// Login succeeded, so group info can be requested now.
		parent.page.requestGroupInfo();
		parent.page.hideProgressDialog();
	}
}
