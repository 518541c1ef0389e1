/*
 * Takes the join-group result and posts GroupChatJoinSuccessTask or GroupChatJoinErrorTask to the
 * page handler. The success payload itself is not used.
 */
package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

/**
 * Join-group callback. Errors keep the exception so its status code can be checked on the handler
 * thread.
 */
final class GroupChatJoinCallback implements Callback {
	/**
	 * The page whose handler, dialog and join views the posted tasks change.
	 */
	final GroupChatPage page;

	GroupChatJoinCallback(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onSuccess(BasePojo result) {
		page.handler.post(new GroupChatJoinSuccessTask(this));
	}

	@Override
	public final void onError(Exception e) {
		page.handler.post(new GroupChatJoinErrorTask(this, e));
	}
}
