/*
 * Connects the member list's load-more gesture to loading the next page, while the list's own
 * refresh callback does nothing.
 */
package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.ui.morelist.XListView;

final class GroupMemberListListener implements XListView.XListViewListener {
	final GroupMemberPage page;

	GroupMemberListListener(GroupMemberPage page) {
		this.page = page;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		page.loadMembers();
	}
}
