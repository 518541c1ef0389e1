/*
 * Takes the group-info result and posts either GroupChatInfoLoadedTask or GroupChatInfoErrorTask,
 * so the page's work runs on its handler's thread.
 */
package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfoPojo;

/**
 * Group-info request callback. Both outcomes are posted to the page handler, never handled inline.
 */
final class GroupChatInfoCallback implements Callback {
	/**
	 * The page that started the request. The posted tasks reach its views, dialog and groupInfo
	 * through this reference.
	 */
	final GroupChatPage page;

	GroupChatInfoCallback(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onSuccess(BasePojo pojo) {
		// The cast assumes this request only yields a GroupInfoPojo.
		GroupInfoPojo info = (GroupInfoPojo) pojo;

		this.page.handler.post(new GroupChatInfoLoadedTask(this, info));
	}

	@Override
	public final void onError(Exception e) {
		this.page.handler.post(new GroupChatInfoErrorTask(this, e));
	}
}
