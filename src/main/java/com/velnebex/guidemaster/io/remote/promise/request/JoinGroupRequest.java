/*
 * Builds the join-group request. The constructor installs a JoinGroupParam, callers set the topic
 * id through typedParam(), and getSubPojoType returns null, so no typed response body is declared.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class JoinGroupRequest extends ApiRequest {

	public JoinGroupRequest() {
		super(new JoinGroupParam());
	}

	public JoinGroupParam typedParam() {
		return (JoinGroupParam) this.param;
	}

	public static final class JoinGroupParam extends UserParams {

		/**
		 * Defaults to 0 if setTopicId is never called.
		 */
		int topicId;

		public void setTopicId(int topicId) {
			this.topicId = topicId;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/topic.joinGroup";
	}

	@Override
	public final Params getParam() {
		return (JoinGroupParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}
}
