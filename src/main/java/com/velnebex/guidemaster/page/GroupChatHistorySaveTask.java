/*
 * Runnable holding one history EMMessage. When run, it appends the message to the page's
 * conversation and stores it through the EMChatManager singleton.
 */
package com.velnebex.guidemaster.page;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

final class GroupChatHistorySaveTask implements Runnable {
	final GroupChatHistoryCallback parent;

	GroupChatHistorySaveTask(GroupChatHistoryCallback o, EMMessage message) {
		parent = o;
		this.message = message;
	}

	/**
	 * Fixed at construction. run passes this same reference to both the conversation and the chat
	 * manager.
	 */
	private final EMMessage message;

	@Override
	public final void run() {
		// Adds the history message to the in-memory conversation and saves it through the chat
		// manager.
		parent.page.conversation.addMessage(message);
		EMChatManager.getInstance().saveMessage(message, false);
	}
}
