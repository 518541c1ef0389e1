/*
 * EMCallBack for the chat-server login. A failure is logged and posted as GroupChatLoginErrorTask.
 * A success stores a preference flag before posting GroupChatLoginSuccessTask.
 */
package com.velnebex.guidemaster.page;

import com.easemob.EMCallBack;
import com.velnebex.guidemaster.log.CrashLogger;

/**
 * Chat login callback. Results go through the page handler, and progress updates are ignored.
 */
final class GroupChatLoginCallback implements EMCallBack {
	final GroupChatPage page;

	GroupChatLoginCallback(GroupChatPage outer) {
		super();
		page = outer;
	}

	@Override
	public final void onError(int code, String message) {
		// The error code is not logged, only the message.
		CrashLogger.logError("login hx account error:" + message);
		page.handler.post(new GroupChatLoginErrorTask(this));
	}

	@Override
	public final void onProgress(int progress, String status) {
	}

	@Override
	public final void onSuccess() {
		// This flag is one of the three conditions onCreate checks before skipping login.
		page.app.getPrefs().edit().putBoolean("is_login_hx", true).commit();
		page.handler.post(new GroupChatLoginSuccessTask(this));
	}
}
