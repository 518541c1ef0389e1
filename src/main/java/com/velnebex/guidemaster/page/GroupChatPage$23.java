package com.velnebex.guidemaster.page;

import com.easemob.EMCallBack;
import com.velnebex.guidemaster.log.CrashLogger;

/**
 * Chat login callback. Results go through the page handler, and progress updates are ignored.
 */
final class GroupChatPage$23 implements EMCallBack {
	final GroupChatPage page;

	GroupChatPage$23(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onError(int code, String message) {
		// The error code is not logged, only the message.
		CrashLogger.logError("login hx account error:" + message);
		page.handler.post(new GroupChatPage$23$2(this));
	}

	@Override
	public final void onProgress(int progress, String status) {
	}

	@Override
	public final void onSuccess() {
		page.handler.post(new GroupChatPage$23$1(this));
	}
}
