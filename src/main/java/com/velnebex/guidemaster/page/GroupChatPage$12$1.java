package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfoPojo;
import com.velnebex.guidemaster.util.ThreadUtil;

final class GroupChatPage$12$1 implements Runnable {
	final GroupChatPage$12 parent;

	GroupChatPage$12$1(GroupChatPage$12 outer, GroupInfoPojo info) {
		parent = outer;
		this.info = info;
	}

	private final GroupInfoPojo info;

	@Override
	public final void run() {
		// Set first, so groupInfo is already replaced when the background refresh is scheduled.
		parent.page.groupInfo = info;

		ThreadUtil.runInHeavyBackground(new GroupChatPage$12$1$1(this));
	}
}
