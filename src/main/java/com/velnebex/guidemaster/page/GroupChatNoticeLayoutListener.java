/*
 * Waits for the chat notice text to be laid out, records its measured height and builds the notice
 * animation from that height. It can then collapse an expanded notice.
 */
package com.velnebex.guidemaster.page;

import android.text.TextUtils;
import android.view.ViewTreeObserver;

final class GroupChatNoticeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final GroupChatPage page;
	final String text;

	GroupChatNoticeLayoutListener(GroupChatPage page, String text) {
		this.page = page;
		this.text = text;
	}

	@Override
	public void onGlobalLayout() {
		// The listener is removed first so that the measuring runs only once, on the first layout
		// pass after registration.
		page.noticeText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		page.noticeHeight = page.noticeText.getMeasuredHeight();
		page.initNoticeAnimation();
		// expandAnimation plays only if the text is non-empty and the notice is flagged expanded,
		// and then the flag is cleared.
		if (!TextUtils.isEmpty(text)) {
			if (page.noticeExpanded) {
				page.noticeText.startAnimation(page.expandAnimation);
				page.noticeExpanded = false;
			}
		}
	}
}
