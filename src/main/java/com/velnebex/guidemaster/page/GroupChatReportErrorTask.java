/*
 * Failure step of the operation request, run on the page handler. It shows exactly one toast,
 * checked in order: status code first, then network state, then a generic failure.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.util.DeviceUtil;

final class GroupChatReportErrorTask implements Runnable {
	final GroupChatReportCallback parent;

	GroupChatReportErrorTask(GroupChatReportCallback o, Exception e) {
		parent = o;
		this.e = e;
	}

	private final Exception e;

	@Override
	public final void run() {
		// Only status 5000101 gets the rejected message. Other status errors fall through to the
		// network check, which reads current state.
		if (e instanceof StatusException
				&& ((StatusException) e).getStatusCode() == 5000101) {
			Toast.makeText(parent.page, GroupChatPage.getOperationRejectedMessage(),
					Toast.LENGTH_SHORT).show();
		} else if (!DeviceUtil.isNetworkAvailable()) {
			Toast.makeText(parent.page, GroupChatPage.getOperationNoNetworkMessage(),
					Toast.LENGTH_SHORT).show();
		} else {
			// Reached for a non-status error, or for a status code other than 5000101, while the
			// network is up.
			Toast.makeText(parent.page, GroupChatPage.getOperationFailedMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}
}
