package com.velnebex.guidemaster.page;

final class GroupChatPage$25$3$2 implements Runnable {
	final GroupChatPage$25$3 parent;

	GroupChatPage$25$3$2(GroupChatPage$25$3 outer) {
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
