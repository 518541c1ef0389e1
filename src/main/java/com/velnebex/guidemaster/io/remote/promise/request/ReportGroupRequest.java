/*
 * Builds the report-group request. A UserParams subclass carries one topic id set through
 * typedParam(), and null from getSubPojoType means no response body type is declared. Apart from
 * its path, it has the same shape as the join-group and quit-group requests.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class ReportGroupRequest extends ApiRequest {

	public ReportGroupRequest() {
		super(new ReportGroupParam());
	}

	public ReportGroupParam typedParam() {
		return (ReportGroupParam) this.param;
	}

	public static final class ReportGroupParam extends UserParams {

		/**
		 * Defaults to 0 if never set.
		 */
		int topicId;

		public void setTopicId(int topicId) {
			this.topicId = topicId;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/topic.reportGroup";
	}

	@Override
	public final Params getParam() {
		return (ReportGroupParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}

}
