/*
 * Builds the password-change request for the user.resetUserPin path. A UserParams subclass holds
 * the new and old password strings, and no response body type is declared.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class ResetUserPinRequest extends ApiRequest {

	public ResetUserPinRequest() {
		super(new ResetUserPinParam());
	}

	public ResetUserPinParam typedParam() {
		return (ResetUserPinParam) this.param;
	}

	public static final class ResetUserPinParam extends UserParams {

		String newPwd;
		String oldPwd;

		/**
		 * Returns this so both values can be set in one chain, for example
		 * typedParam().setNewPwd(a).setOldPwd(b). Order does not matter, since each setter touches
		 * only its own field.
		 */
		public ResetUserPinParam setNewPwd(String newPwd) {
			this.newPwd = newPwd;
			return this;
		}

		public ResetUserPinParam setOldPwd(String oldPwd) {
			this.oldPwd = oldPwd;
			return this;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/user.resetUserPin";
	}

	@Override
	public final Params getParam() {
		return (ResetUserPinParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}
}
