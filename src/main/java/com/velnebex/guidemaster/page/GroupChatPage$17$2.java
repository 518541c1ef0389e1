package com.velnebex.guidemaster.page;

import android.widget.Toast;

import com.velnebex.guidemaster.util.DeviceUtil;

final class GroupChatPage$17$2 implements Runnable {
	final GroupChatPage$17 parent;

	GroupChatPage$17$2(GroupChatPage$17 outer) {
		super();
		parent = outer;
	}

	@Override
	public final void run() {
		parent.page.hideProgressDialog();

		// The toast depends on network state at handling time. The exception is never passed in.
		if (DeviceUtil.isNetworkAvailable()) {
			Toast.makeText(parent.page, GroupChatPage.getQuitFailedMessage(),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(parent.page, GroupChatPage.getQuitNoNetworkMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}
}
