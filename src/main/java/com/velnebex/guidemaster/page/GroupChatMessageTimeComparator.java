/*
 * Raw Comparator that casts both arguments to EMMessage and compares their times as boxed Long
 * values.
 */
package com.velnebex.guidemaster.page;

import com.easemob.chat.EMMessage;

import java.util.Comparator;

final class GroupChatMessageTimeComparator implements Comparator {
	final GroupChatPage page;

	GroupChatMessageTimeComparator(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final int compare(Object first, Object second) {
		EMMessage ma = (EMMessage) first;
		EMMessage mb = (EMMessage) second;

		// Oldest first by message time. Equal times compare as 0.
		return Long.valueOf(ma.getMsgTime()).compareTo(Long.valueOf(mb.getMsgTime()));
	}
}
