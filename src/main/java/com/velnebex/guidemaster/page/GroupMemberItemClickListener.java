/*
 * Opens the user home page for a tapped row in the group member list. It passes a minimal UserPojo
 * that holds only the member's uid and nickname.
 */
package com.velnebex.guidemaster.page;

import android.view.View;
import android.widget.AdapterView;

import com.velnebex.guidemaster.io.remote.promise.pojo.GroupMember;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.guard.PageNavigator;

final class GroupMemberItemClickListener implements AdapterView.OnItemClickListener {
	final GroupMemberPage page;

	GroupMemberItemClickListener(GroupMemberPage page) {
		this.page = page;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only member rows open a profile; the header, footer and empty-list placeholder do not.
		if (parent.getAdapter().getItemViewType(position) != 0) return;
		UserPojo user = new UserPojo();
		// List positions are one ahead of member indexes, so position 1 reads the adapter's first
		// member at index 0.
		GroupMember member = page.adapter.getMember(position - 1);
		user.uid = member.uid;
		user.nickName = member.nickName;
		PageNavigator.openUserHome(page, user);
	}
}
