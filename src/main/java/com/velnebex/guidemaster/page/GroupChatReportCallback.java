/*
 * Takes the result of an operation request and posts GroupChatReportSuccessTask or
 * GroupChatReportErrorTask to the page handler. The error task keeps the exception so it can read
 * the status code.
 */
package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

/**
 * Operation callback. Both outcomes are posted to the page handler, never handled inline.
 */
final class GroupChatReportCallback implements Callback {
	final GroupChatPage page;

	GroupChatReportCallback(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onSuccess(BasePojo result) {
		page.handler.post(new GroupChatReportSuccessTask(this));
	}

	@Override
	public final void onError(Exception e) {
		page.handler.post(new GroupChatReportErrorTask(this, e));
	}
}
