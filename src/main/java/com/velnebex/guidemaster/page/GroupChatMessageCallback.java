/*
 * Turns a remote request's outcome into a Message for the chat page's handler, so the page reacts
 * in its handler rather than inside this callback.
 */
package com.velnebex.guidemaster.page;

import android.os.Message;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.HxAccountPojo;

final class GroupChatMessageCallback implements Callback {
	final GroupChatPage page;

	GroupChatMessageCallback(GroupChatPage page) {
		this.page = page;
	}

	@Override
	public void onSuccess(BasePojo pojo) {
		// The cast assumes the request answers with an HxAccountPojo; any other BasePojo subtype
		// throws ClassCastException here.
		HxAccountPojo data = (HxAccountPojo) pojo;
		Message message = new Message();
		message.what = 0;
		// Under what 0, arg1 2 marks success with the account data in obj, and arg1 3 marks an
		// error with the exception in obj.
		message.arg1 = 2;
		message.obj = data;
		page.handler.sendMessage(message);
	}

	@Override
	public void onError(Exception ex) {
		Message message = new Message();
		message.what = 0;
		message.arg1 = 3;
		message.obj = ex;
		page.handler.sendMessage(message);
	}
}
