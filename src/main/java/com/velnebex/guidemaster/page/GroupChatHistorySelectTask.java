/*
 * Scroll step posted by GroupChatHistoryShowTask once history rows are added. It picks the list
 * position from the callback's scrollToBottom flag, reached through the show task.
 */
package com.velnebex.guidemaster.page;

final class GroupChatHistorySelectTask implements Runnable {
	/**
	 * Gives access both to the callback, as parent.parent, and to the paged result that sized the
	 * batch.
	 */
	final GroupChatHistoryShowTask parent;

	GroupChatHistorySelectTask(GroupChatHistoryShowTask outer) {
		super();
		parent = outer;
	}

	@Override
	public final void run() {
		// Selecting past the last index lands on the bottom of the list.
		if (parent.parent.scrollToBottom) {
			parent.parent.page.messageList.setSelection(parent.parent.page.messageAdapter.getCount());
		} else {
			// Otherwise selects the index equal to the page size. For example, with 20 loaded it
			// selects position 20.
			parent.parent.page.messageList.setSelection(parent.pagedResult.list.size());
		}
	}
}
