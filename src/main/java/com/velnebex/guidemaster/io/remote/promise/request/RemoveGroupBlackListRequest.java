/*
 * Builds the request for the topic.removeGroupBlackList path. A UserParams subclass carries a
 * string group id and an integer ouid, both set through typedParam(). getSubPojoType returns null,
 * so no response body type is declared.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class RemoveGroupBlackListRequest extends ApiRequest {

	public RemoveGroupBlackListRequest() {
		super(new RemoveGroupBlackListParam());
	}

	public RemoveGroupBlackListParam typedParam() {
		return (RemoveGroupBlackListParam) this.param;
	}

	public static final class RemoveGroupBlackListParam extends UserParams {

		/**
		 * groupId is a String here, while the join and quit requests take int topic ids. The two
		 * fields default to null and 0.
		 */
		String groupId;
		int ouid;

		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}

		public void setOuid(int ouid) {
			this.ouid = ouid;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/topic.removeGroupBlackList";
	}

	@Override
	public final Params getParam() {
		return (RemoveGroupBlackListParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}

}
