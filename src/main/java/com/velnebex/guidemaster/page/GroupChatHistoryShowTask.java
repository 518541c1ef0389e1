/*
 * Main-thread step that puts a loaded history page on screen. It re-sorts the conversation by
 * message time and prepends the prepared list to the adapter while auto-scroll is off. It then
 * posts GroupChatHistorySelectTask to set the position and hides the spinner. The PagedResult is
 * kept only so the select task can read the batch size.
 */
package com.velnebex.guidemaster.page;

import android.view.View;
import android.widget.AbsListView;

import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import java.util.ArrayList;
import java.util.Collections;

final class GroupChatHistoryShowTask implements Runnable {
	final GroupChatHistoryCallback parent;

	GroupChatHistoryShowTask(GroupChatHistoryCallback outer, ArrayList copy,
			PagedResult pagedResult) {
		parent = outer;
		this.copy = copy;
		this.pagedResult = pagedResult;
	}

	/**
	 * Read by GroupChatHistorySelectTask, which selects list.size() when the callback does not ask
	 * to scroll to the bottom.
	 */
	final PagedResult pagedResult;
	/**
	 * The messages handed to the adapter in one call, as a single block.
	 */
	private final ArrayList copy;

	@Override
	public final void run() {
		// sort conversation messages by time
				Collections.sort(parent.page.conversation.getAllMessages(), new GroupChatHistoryTimeComparator(this));
				// Auto-scroll is off while messages are added, so the list does not jump to the
				// bottom. It is restored at the end.
				parent.page.messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
				// update view
				parent.page.messageAdapter.addMessages(copy);
				// Delayed 10 ms so the selection is applied after the adapter change.
				parent.page.handler.postDelayed(new GroupChatHistorySelectTask(this), 10L);
				// more message progress
				parent.page.loadMoreProgress.setVisibility(View.GONE);
				parent.page.messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
	}
}
