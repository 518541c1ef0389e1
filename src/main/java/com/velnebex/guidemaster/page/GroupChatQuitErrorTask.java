/*
 * Failure step of the quit request, run on the page handler. It hides the progress dialog and
 * shows one of two quit messages from GroupChatPage.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

import com.velnebex.guidemaster.util.DeviceUtil;

final class GroupChatQuitErrorTask implements Runnable {
	final GroupChatQuitCallback parent;

	GroupChatQuitErrorTask(GroupChatQuitCallback outer) {
		super();
		parent = outer;
	}

	@Override
	public final void run() {
		parent.page.hideProgressDialog();

		// The toast depends on network state at handling time. The exception is never passed in.
		if (DeviceUtil.isNetworkAvailable()) {
			// With the network up, the generic quit-failed message is shown, whatever the server
			// returned.
			Toast.makeText(parent.page, GroupChatPage.getQuitFailedMessage(),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(parent.page, GroupChatPage.getQuitNoNetworkMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}
}
