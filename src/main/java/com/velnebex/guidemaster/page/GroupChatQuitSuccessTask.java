/*
 * Applies a successful quit on the page handler. It closes the dialog, hides the quit button,
 * shows a toast and removes the group from the app's followed list. It then sets the join bar and
 * join state to not joined.
 */
package com.velnebex.guidemaster.page;

import android.view.View;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.io.remote.promise.pojo.StringId;

final class GroupChatQuitSuccessTask implements Runnable {
	final GroupChatQuitCallback parent;

	GroupChatQuitSuccessTask(GroupChatQuitCallback outer) {
		super();
		parent = outer;
	}

	@Override
	public final void run() {
		parent.page.hideProgressDialog();
		parent.page.quitButton.setVisibility(View.GONE);
		Toast.makeText(parent.page, GroupChatPage.getQuitSuccessMessage(),
				Toast.LENGTH_SHORT).show();
		// unfollowed group
		StringId groupId = new StringId();
		groupId.id = parent.page.groupId;
		// Keeps the app-wide followed-group list in step with the quit.
		GuideMasterApp.getInstance().removeFollowGroup(groupId);
		// Requires groupInfo to be non-null. The local flag now matches the server after quitting.
		parent.page.groupInfo.isJoin = 0;
		// update information
		parent.page.joinBar.setVisibility(View.VISIBLE);
		
		// Counterpart of the call in GroupChatJoinSuccessTask, passing false for the quit.
		GroupChatPage.updateJoinState(parent.page, false);
	}
}
