/*
 * Takes the quit-group result and posts GroupChatQuitSuccessTask or GroupChatQuitErrorTask to the
 * page handler, so neither outcome is handled on the callback's thread.
 */
package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

/**
 * Quit-group callback. Both results are posted to the page handler, and onError drops the
 * exception.
 */
final class GroupChatQuitCallback implements Callback {
	/**
	 * The page reached by both posted tasks.
	 */
	final GroupChatPage page;

	GroupChatQuitCallback(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onSuccess(BasePojo result) {
		page.handler.post(new GroupChatQuitSuccessTask(this));
	}

	@Override
	public final void onError(Exception e) {
		page.handler.post(new GroupChatQuitErrorTask(this));
	}
}
