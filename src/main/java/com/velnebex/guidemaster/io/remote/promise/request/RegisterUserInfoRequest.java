/*
 * Builds the user-registration request. The caller fills the account name, bound phone, gender,
 * nickname, the pwdEncrypt string and a type code through typedParam(). The reply is typed as
 * DataResponse<UserPojo>. The parameter implements Params directly, so unlike most requests here
 * it does not extend UserParams.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.codehaus.jackson.type.TypeReference;

public final class RegisterUserInfoRequest extends ApiRequest {

	/**
	 * Static and shared. It is an anonymous subclass so the UserPojo argument is available at
	 * runtime; this is the same response type the two login requests use.
	 */
	private static final TypeReference subPojoType = new TypeReference<DataResponse<UserPojo>>() {};

	static {
		JsonUtil.preload(subPojoType);
	}


	public RegisterUserInfoRequest() {
		super(new RegisterUserInfoParam());
	}

	public RegisterUserInfoParam typedParam() {
		return (RegisterUserInfoParam) this.param;
	}

	public static final class RegisterUserInfoParam implements Params {

		/**
		 * Strings default to null, and gender and type default to 0, when their setters are
		 * skipped. No setter checks its input.
		 */
		String accountName;
		String bindPhone;
		int gender;
		String nickName;
		String pwdEncrypt;
		int type;

		public void setAccountName(String accountName) {
			this.accountName = accountName;
		}

		public void setBindPhone(String bindPhone) {
			this.bindPhone = bindPhone;
		}

		public void setGender(int gender) {
			this.gender = gender;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		public void setPwdEncrypt(String pwdEncrypt) {
			this.pwdEncrypt = pwdEncrypt;
		}

		public void setType(int type) {
			this.type = type;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/user.registerUserInfo";
	}

	@Override
	public final Params getParam() {
		return (RegisterUserInfoParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return subPojoType;
	}
}
