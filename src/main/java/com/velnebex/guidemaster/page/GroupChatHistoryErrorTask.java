/*
 * Error-path Runnable for GroupChatHistoryCallback. It hides the page's load-more spinner and then
 * shows one of two GroupChatPage messages as a short toast.
 */
package com.velnebex.guidemaster.page;

import android.view.View;
import android.widget.Toast;

import com.velnebex.guidemaster.util.DeviceUtil;

final class GroupChatHistoryErrorTask implements Runnable {
	final GroupChatHistoryCallback parent;

	GroupChatHistoryErrorTask(GroupChatHistoryCallback outer) {
		super();
		parent = outer;
	}

	@Override
	public final void run() {
		parent.page.loadMoreProgress.setVisibility(View.GONE);

		// The spinner is always hidden first. The toast is chosen by network state at handling
		// time.
		if (!DeviceUtil.isNetworkAvailable()) {
			// With no network, the no-network text is shown. Otherwise the generic load-failed
			// text is shown, whatever the error was.
			Toast.makeText(parent.page, GroupChatPage.getLoadNoNetworkMessage(),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(parent.page, GroupChatPage.getLoadFailedMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}
}
