package com.velnebex.guidemaster.page;

import android.widget.Toast;

final class GroupChatPage$23$2 implements Runnable {
	final GroupChatPage$23 parent;

	GroupChatPage$23$2(GroupChatPage$23 o) {
		super();
		parent = o;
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
