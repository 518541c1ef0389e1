/*
 * Builds a paged request for the wx.getWXChatMessageList path. The parameter holds from and to
 * ids, a message id, an sid string and a type code, all set through typedParam(). The reply is
 * typed as DataResponse<PagedResult<ChatMessage>>. The parameter implements Params directly rather
 * than extending UserParams.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.ChatMessage;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

public final class WxChatMessageListRequest extends PageApiRequest {

	/**
	 * Static, so one instance, preloaded during class initialization, serves every request.
	 */
	private static final TypeReference subPojoType = new TypeReference<DataResponse<PagedResult<ChatMessage>>>(){};

	static {
		JsonUtil.preload(subPojoType);
	}


	public WxChatMessageListRequest() {
		super(new WxChatMessageListParam());
	}

	public WxChatMessageListParam typedParam() {
		return (WxChatMessageListParam) this.param;
	}

	public static final class WxChatMessageListParam implements Params {

		/**
		 * fromId and toId are longs, and msgId and sid are strings. Unset numbers stay 0 and unset
		 * strings stay null.
		 */
		long fromId;
		String msgId;
		String sid;
		long toId;
		int type;

		public void setFromId(long fromId) {
			this.fromId = fromId;
		}

		public void setMsgId(String msgId) {
			this.msgId = msgId;
		}

		public void setSid(String sid) {
			this.sid = sid;
		}

		public void setToId(long toId) {
			this.toId = toId;
		}

		public void setType(int type) {
			this.type = type;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/wx.getWXChatMessageList";
	}

	@Override
	public final Params getParam() {
		return (WxChatMessageListParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return subPojoType;
	}
}
