/*
 * Applies a successful join on the page handler. It closes the progress dialog, swaps the title
 * buttons, shows the quit button and a toast, and adds the group to the app's followed list. It
 * then updates the local join flag, the join bar and the join state.
 */
package com.velnebex.guidemaster.page;

import android.view.View;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.StringId;

final class GroupChatJoinSuccessTask implements Runnable {
	final GroupChatJoinCallback parent;

	GroupChatJoinSuccessTask(GroupChatJoinCallback outer) {
		super();
		parent = outer;
	}

	@Override
	public final void run() {
		parent.page.hideProgressDialog();
		// Title buttons switch to the joined layout: back plus the function button.
		parent.page.setImageButtons(new int[] {
				R.drawable.go_back_selector, R.drawable.button_function_selector
		});
		parent.page.quitButton.setVisibility(View.VISIBLE);
		Toast.makeText(parent.page, GroupChatPage.getJoinSuccessMessage(),
				Toast.LENGTH_SHORT).show();
		// followed group
		StringId groupId = new StringId();
		// StringId wraps the page's groupId for the app's followed-group list.
		// GroupChatQuitSuccessTask builds the same wrapper for removal.
		groupId.id = parent.page.groupId;
		// Updates the app-wide followed list and the local isJoin so the page reflects the join.
		// groupInfo must be non-null.
		GuideMasterApp.getInstance().addFollowGroup(groupId);
		parent.page.groupInfo.isJoin = 1;
		parent.page.joinBar.setVisibility(View.GONE);
		// Counterpart of the call in GroupChatQuitSuccessTask, passing true for the join.
		GroupChatPage.updateJoinState(parent.page, true);
	}
}
