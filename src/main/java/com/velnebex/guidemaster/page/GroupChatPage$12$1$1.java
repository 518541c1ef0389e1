package com.velnebex.guidemaster.page;

final class GroupChatPage$12$1$1 implements Runnable {
	final GroupChatPage$12$1 parent;

	GroupChatPage$12$1$1(GroupChatPage$12$1 outer) {
		parent = outer;
	}

	@Override
	public final void run() {
		// Runs on the heavy background pool and refreshes the views for the page.
		GroupChatPage.refreshGroupViews(parent.parent.page);
	}
}
