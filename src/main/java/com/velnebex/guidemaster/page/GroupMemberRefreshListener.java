/*
 * Handles a pull to refresh on the member page by setting pageIndex back to 0. loadMembers then
 * requests page 1, and handleMessage replaces the list instead of adding to it.
 */
package com.velnebex.guidemaster.page;

import android.view.View;

import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;

final class GroupMemberRefreshListener implements PullRefreshListener {
	final GroupMemberPage page;

	GroupMemberRefreshListener(GroupMemberPage page) {
		this.page = page;
	}

	@Override
	public void onRefreshStarted(View view) {
		page.pageIndex = 0;
		page.loadMembers();
	}
}
