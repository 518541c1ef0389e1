package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

/**
 * Join-group callback. Errors keep the exception so its status code can be checked on the handler
 * thread.
 */
final class GroupChatPage$18 implements Callback {
	final GroupChatPage page;

	GroupChatPage$18(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onSuccess(BasePojo result) {
		page.handler.post(new GroupChatPage$18$1(this));
	}

	@Override
	public final void onError(Exception e) {
		page.handler.post(new GroupChatPage$18$2(this, e));
	}
}
