/*
 * Background Runnable that calls GroupChatPage.refreshGroupViews with the page, reached through
 * the loaded task and its callback.
 */
package com.velnebex.guidemaster.page;

final class GroupChatInfoRefreshTask implements Runnable {
	final GroupChatInfoLoadedTask parent;

	GroupChatInfoRefreshTask(GroupChatInfoLoadedTask outer) {
		parent = outer;
	}

	@Override
	public final void run() {
		// Runs on the heavy background pool and refreshes the views for the page.
		GroupChatPage.refreshGroupViews(parent.parent.page);
	}
}
