/*
 * Builds the quit-group request. The constructor installs a QuitGroupParam, the caller sets the
 * topic id through typedParam(), and null from getSubPojoType means no typed response body is
 * declared. Apart from its API path, its shape matches the join-group request.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class QuitGroupRequest extends ApiRequest {

	public QuitGroupRequest() {
		super(new QuitGroupParam());
	}

	public QuitGroupParam typedParam() {
		return (QuitGroupParam) this.param;
	}

	public static final class QuitGroupParam extends UserParams {

		/**
		 * Left at 0 if setTopicId is not called.
		 */
		int topicId;

		public void setTopicId(int topicId) {
			this.topicId = topicId;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/topic.quitGroup";
	}

	@Override
	public final Params getParam() {
		return (QuitGroupParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}
}
