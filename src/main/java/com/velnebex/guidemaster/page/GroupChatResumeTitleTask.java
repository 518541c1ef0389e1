/*
 * Page-handler step that closes the progress dialog and then sets the title bar text from the
 * page's group info.
 */
package com.velnebex.guidemaster.page;

final class GroupChatResumeTitleTask implements Runnable {
	final GroupChatPage page;

	GroupChatResumeTitleTask(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void run() {
		page.hideProgressDialog();

		// Requires groupInfo to be loaded, since the title comes from it.
		page.setTitleText(page.groupInfo.title);
	}
}
