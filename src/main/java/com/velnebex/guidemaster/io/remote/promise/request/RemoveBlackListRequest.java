/*
 * Builds the remove-blacklist request. A UserParams subclass carries one integer ouid set through
 * typedParam(). getSubPojoType returns null, so no typed response body is declared. typedParam's
 * cast relies on the constructor having installed a RemoveBlackListParam.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class RemoveBlackListRequest extends ApiRequest {

	public RemoveBlackListRequest() {
		super(new RemoveBlackListParam());
	}

	public RemoveBlackListParam typedParam() {
		return (RemoveBlackListParam) this.param;
	}

	public static final class RemoveBlackListParam extends UserParams {

		/**
		 * Stays 0 unless setOuid is called.
		 */
		int ouid;

		public void setOuid(int ouid) {
			this.ouid = ouid;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/user.removeBlackList";
	}

	@Override
	public final Params getParam() {
		return (RemoveBlackListParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}

}
