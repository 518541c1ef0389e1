/*
 * Collapses the chat input area whenever the message list is touched. The keyboard and extra
 * panels are hidden and the emoticon toggle is reset.
 */
package com.velnebex.guidemaster.page;

import android.view.MotionEvent;
import android.view.View;

final class GroupChatListTouchListener implements View.OnTouchListener {
	final GroupChatPage page;

	GroupChatListTouchListener(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		page.hideKeyboard();
		page.moreContainer.setVisibility(View.GONE);
		page.emoticonsNormal.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the checked icon's layout space, unlike the GONE used for the panels.
		page.emoticonsChecked.setVisibility(View.INVISIBLE);
		page.faceContainer.setVisibility(View.GONE);
		page.buttonContainer.setVisibility(View.GONE);
		// Returning false leaves the event unconsumed, so the touched view still handles it after
		// the panels collapse.
		return false;
	}
}
