/*
 * Main-thread step after group info arrives. It stores the GroupInfoPojo on the page and then
 * queues GroupChatInfoRefreshTask on the heavy background pool.
 */
package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfoPojo;
import com.velnebex.guidemaster.util.ThreadUtil;

final class GroupChatInfoLoadedTask implements Runnable {
	final GroupChatInfoCallback parent;

	GroupChatInfoLoadedTask(GroupChatInfoCallback outer, GroupInfoPojo info) {
		parent = outer;
		this.info = info;
	}

	/**
	 * The info passed in by GroupChatInfoCallback.onSuccess, already cast.
	 */
	private final GroupInfoPojo info;

	@Override
	public final void run() {
		// Set first, so groupInfo is already replaced when the background refresh is scheduled.
		parent.page.groupInfo = info;

		ThreadUtil.runInHeavyBackground(new GroupChatInfoRefreshTask(this));
	}
}
