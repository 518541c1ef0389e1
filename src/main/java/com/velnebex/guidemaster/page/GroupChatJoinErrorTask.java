/*
 * Error path of the join request, run on the page handler. It always hides the progress dialog
 * first. A StatusException is judged only by its code. Any other error gets a toast that depends
 * on the network state when the task runs.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.util.DeviceUtil;

final class GroupChatJoinErrorTask implements Runnable {
	final GroupChatJoinCallback parent;

	GroupChatJoinErrorTask(GroupChatJoinCallback outer, Exception error) {
		parent = outer;
		e = error;
	}

	private final Exception e;

	@Override
	public final void run() {
		parent.page.hideProgressDialog();

		// Any status code other than 5000101 shows no toast.
		if (e instanceof StatusException) {
			int code = ((StatusException) e).getStatusCode();

			// Treated as a full group. curMember is set to maxMember so the local counts show it
			// full.
			if (code == 5000101) {
				Toast.makeText(parent.page, GroupChatPage.getGroupFullMessage(), Toast.LENGTH_SHORT)
						.show();
				// For example, maxMember 200 with curMember 150 leaves curMember at 200. groupInfo
				// must be non-null here.
				parent.page.groupInfo.curMember = parent.page.groupInfo.maxMember;
			}
		} else if (DeviceUtil.isNetworkAvailable()) {
			Toast.makeText(parent.page, GroupChatPage.getJoinFailedMessage(),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(parent.page, GroupChatPage.getJoinNoNetworkMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}
}
