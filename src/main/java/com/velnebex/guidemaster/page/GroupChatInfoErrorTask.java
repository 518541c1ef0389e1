/*
 * Handles a failed group-info request on the page handler. It dismisses the progress dialog, may
 * show a toast chosen by the kind of error, and then finishes the page.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;

final class GroupChatInfoErrorTask implements Runnable {
	final GroupChatInfoCallback parent;

	GroupChatInfoErrorTask(GroupChatInfoCallback outer, Exception e) {
		parent = outer;
		this.e = e;
	}

	private final Exception e;

	@Override
	public final void run() {
		parent.page.hideProgressDialog();

		if (e instanceof StatusException) {
			int code = ((StatusException) e).getStatusCode();

			// Among status errors only code 5000100 shows a toast, using the exception message.
			// Other status codes close silently.
			if (code == 5000100) {
				Toast.makeText(parent.page, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Any exception that is not a StatusException gets the generic request-failed text.
			// Unlike the other error tasks, it does not check the network.
			Toast.makeText(parent.page, GroupChatPage.getRequestFailedMessage(),
					Toast.LENGTH_SHORT).show();
		}

		// Every error path ends here, so a failed group-info load always closes the page.
		parent.page.finish();
	}
}
