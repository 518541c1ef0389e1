package com.velnebex.guidemaster.page;

import android.widget.Toast;

final class GroupChatPage$20$1 implements Runnable {
	final GroupChatPage$20 parent;

	GroupChatPage$20$1(GroupChatPage$20 o) {
		super();
		parent = o;
	}

	@Override
	public final void run() {
		// Success only shows a toast. No page state changes.
		Toast.makeText(parent.page, GroupChatPage.getOperationSuccessMessage(),
				Toast.LENGTH_SHORT).show();
	}
}
