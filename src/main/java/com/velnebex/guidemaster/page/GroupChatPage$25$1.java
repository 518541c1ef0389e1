package com.velnebex.guidemaster.page;

import android.view.View;

final class GroupChatPage$25$1 implements Runnable {
	final GroupChatPage$25 parent;

	GroupChatPage$25$1(GroupChatPage$25 o) {
		super();
		parent = o;
	}

	@Override
	public final void run() {
		// Empty page: nothing to add, so just hide the load-more spinner.
		parent.page.loadMoreProgress.setVisibility(View.GONE);
	}
}
