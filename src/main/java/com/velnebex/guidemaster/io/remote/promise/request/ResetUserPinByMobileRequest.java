/*
 * Builds the reset-by-mobile request. The caller supplies a mobile number, a new password and a
 * verification code through typedParam(), and no response body type is declared. Its parameter
 * implements Params directly. The resetUserPin request differs: it extends UserParams and takes
 * the old password instead of a code.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;

import org.codehaus.jackson.type.TypeReference;

public final class ResetUserPinByMobileRequest extends ApiRequest {

	public ResetUserPinByMobileRequest() {
		super(new ResetUserPinByMobileParam());
	}

	public ResetUserPinByMobileParam typedParam() {
		return (ResetUserPinByMobileParam) this.param;
	}

	public static final class ResetUserPinByMobileParam implements Params {

		/**
		 * All three strings stay null until set, and the setters do no checks.
		 */
		String mobile;
		String newPwd;
		String verificationCode;

		public void setMobile(String mobile) {

			this.mobile = mobile;
		}

		public void setNewPwd(String newPwd) {
			this.newPwd = newPwd;
		}

		public void setVerificationCode(String verificationCode) {
			this.verificationCode = verificationCode;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/user.resetUserPinByMobile";
	}

	@Override
	public final Params getParam() {
		return (ResetUserPinByMobileParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}
}
