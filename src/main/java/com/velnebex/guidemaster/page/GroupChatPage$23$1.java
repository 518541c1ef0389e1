package com.velnebex.guidemaster.page;

final class GroupChatPage$23$1 implements Runnable {
	final GroupChatPage$23 parent;

	GroupChatPage$23$1(GroupChatPage$23 o) {
		super();
		parent = o;
	}

	@Override
	public final void run() {
		// Login succeeded, so group info can be requested now.
		parent.page.requestGroupInfo();
		parent.page.hideProgressDialog();
	}
}
