/*
 * Hides the chat page's progress dialog and shows the loaded group info's title.
 */
package com.velnebex.guidemaster.page;

final class GroupChatTitleRefreshTask implements Runnable {
	final GroupChatPage page;

	GroupChatTitleRefreshTask(GroupChatPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		page.hideProgressDialog();
		page.setTitleText(page.groupInfo.title);
	}
}
