package com.velnebex.guidemaster.page;

final class GroupChatLoginSuccessTask implements Runnable {
	final GroupChatLoginCallback parent;

	GroupChatLoginSuccessTask(GroupChatLoginCallback o) {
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
