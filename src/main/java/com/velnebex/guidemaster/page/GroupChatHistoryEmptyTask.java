/*
 * Runnable that a GroupChatHistoryCallback hands to the page. Its only step reaches through the
 * callback to hide the page's loadMoreProgress, and it leaves the list untouched.
 */
package com.velnebex.guidemaster.page;

import android.view.View;

final class GroupChatHistoryEmptyTask implements Runnable {
	final GroupChatHistoryCallback parent;

	GroupChatHistoryEmptyTask(GroupChatHistoryCallback callback) {
		super();
		parent = callback;
	}

	@Override
	public final void run() {
		// Empty page: nothing to add, so just hide the load-more spinner.
		parent.page.loadMoreProgress.setVisibility(View.GONE);
	}
}
