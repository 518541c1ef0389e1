/*
 * Builds the logout request with a bare UserParams as its parameter. It adds no fields of its own
 * and offers no typedParam accessor. getSubPojoType returns null, so no response body type is
 * declared.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class LogoutRequest extends ApiRequest {

	public LogoutRequest() {
		super(new UserParams());
	}

	@Override
	protected final String getApiPath() {
		return "/api/user.logout";
	}

	@Override
	public final Params getParam() {
		return (UserParams) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}
}
