/*
 * Builds the chat page's views and starts the chat, but skips both if the page is already
 * finishing.
 */
package com.velnebex.guidemaster.page;

final class GroupChatInitTask implements Runnable {
	final GroupChatPage page;

	GroupChatInitTask(GroupChatPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		if (!page.isFinishing()) {
			page.initViews();
			GroupChatPage.startChat(page);
		}
	}
}
