package com.velnebex.guidemaster.page;

import com.easemob.chat.EMMessage;

import java.util.Comparator;

final class GroupChatPage$25$3$1 implements Comparator {
	final GroupChatPage$25$3 parent;

	GroupChatPage$25$3$1(GroupChatPage$25$3 outer) {
		super();
		parent = outer;
	}

	@Override
	public final int compare(Object first, Object second) {
		EMMessage ma = (EMMessage) first;
		EMMessage mb = (EMMessage) second;
		// Ascending by message time, oldest first. This is the same order as GroupChatPage$15.
		return ma.getMsgTime() > mb.getMsgTime() ? 1
				: ma.getMsgTime() == mb.getMsgTime() ? 0 : -1;
	}
}
