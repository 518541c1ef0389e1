/*
 * Builds the account-and-password login request. The caller sets both strings through
 * typedParam(), and the reply is typed as DataResponse<UserPojo>, the same response type the
 * platform login uses. Its parameter implements Params directly rather than extending UserParams.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.codehaus.jackson.type.TypeReference;

public final class LoginRequest extends ApiRequest {

	/**
	 * Shared by all instances. The anonymous subclass is what keeps the nested generic type
	 * readable at runtime.
	 */
	private static final TypeReference subPojoType = new TypeReference<DataResponse<UserPojo>>() {};

	static {
		JsonUtil.preload(subPojoType);
	}


	public LoginRequest() {
		super(new LoginParam());
	}

	public LoginParam typedParam() {
		return (LoginParam) this.param;
	}

	public static final class LoginParam implements Params {

		/**
		 * Both fields stay null until their setters run, and the setters do no checks.
		 */
		String accountName;
		String password;

		public void setAccountName(String accountName) {
			this.accountName = accountName;
		}

		public void setPassword(String password) {
			this.password = password;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/user.login";
	}

	@Override
	public final Params getParam() {
		return (LoginParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return subPojoType;
	}

}
