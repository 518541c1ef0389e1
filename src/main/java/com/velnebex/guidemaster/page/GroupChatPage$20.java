package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

/**
 * Operation callback. Both outcomes are posted to the page handler, never handled inline.
 */
final class GroupChatPage$20 implements Callback {
	final GroupChatPage page;

	GroupChatPage$20(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onSuccess(BasePojo result) {
		page.handler.post(new GroupChatPage$20$1(this));
	}

	@Override
	public final void onError(Exception e) {
		page.handler.post(new GroupChatPage$20$2(this, e));
	}
}
