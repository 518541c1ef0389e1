package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

/**
 * Quit-group callback. Both results are posted to the page handler, and onError drops the
 * exception.
 */
final class GroupChatPage$17 implements Callback {
	final GroupChatPage page;

	GroupChatPage$17(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onSuccess(BasePojo result) {
		page.handler.post(new GroupChatPage$17$1(this));
	}

	@Override
	public final void onError(Exception e) {
		page.handler.post(new GroupChatPage$17$2(this));
	}
}
