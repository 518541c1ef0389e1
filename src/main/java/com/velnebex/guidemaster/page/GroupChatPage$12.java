package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfoPojo;

/**
 * Group-info request callback. Both outcomes are posted to the page handler, never handled inline.
 */
final class GroupChatPage$12 implements Callback {
	final GroupChatPage page;

	GroupChatPage$12(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onSuccess(BasePojo pojo) {
		// The cast assumes this request only yields a GroupInfoPojo.
		GroupInfoPojo info = (GroupInfoPojo) pojo;

		this.page.handler.post(new GroupChatPage$12$1(this, info));
	}

	@Override
	public final void onError(Exception e) {
		this.page.handler.post(new GroupChatPage$12$2(this, e));
	}
}
