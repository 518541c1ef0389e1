package com.velnebex.guidemaster.page;

import android.view.View;

final class GroupChatHistoryEmptyTask implements Runnable {
	final GroupChatHistoryCallback parent;

	GroupChatHistoryEmptyTask(GroupChatHistoryCallback o) {
		super();
		parent = o;
	}

	@Override
	public final void run() {
		// Empty page: nothing to add, so just hide the load-more spinner.
		parent.page.loadMoreProgress.setVisibility(View.GONE);
	}
}
