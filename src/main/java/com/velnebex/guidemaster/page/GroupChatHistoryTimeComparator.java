/*
 * Comparator over EMMessage used by GroupChatHistoryShowTask to re-sort the conversation's
 * messages by message time before the new rows are shown.
 */
package com.velnebex.guidemaster.page;

import com.easemob.chat.EMMessage;

import java.util.Comparator;

final class GroupChatHistoryTimeComparator implements Comparator {
	final GroupChatHistoryShowTask parent;

	GroupChatHistoryTimeComparator(GroupChatHistoryShowTask outer) {
		super();
		parent = outer;
	}

	@Override
	public final int compare(Object first, Object second) {
		// Raw Comparator: both arguments are cast. For example, times 100 and 250 compare as -1,
		// so the 100 message sorts first.
		EMMessage ma = (EMMessage) first;
		EMMessage mb = (EMMessage) second;
		// Ascending by message time, oldest first. This is the same order as GroupChatMessageTimeComparator.
		return ma.getMsgTime() > mb.getMsgTime() ? 1
				: ma.getMsgTime() == mb.getMsgTime() ? 0 : -1;
	}
}
