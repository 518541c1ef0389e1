/*
 * Builds a login request for an external platform. The caller fills a platform name and a
 * free-form info map through typedParam(), and the reply is typed as DataResponse wrapping a
 * UserPojo. Unlike the UserParams-based requests, its parameter implements Params directly and
 * holds only these two fields.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public final class LoginByOtherRequest extends ApiRequest {
	/**
	 * The anonymous subclass keeps the full generic type DataResponse<UserPojo> available at
	 * runtime, which a plain Class object would lose. One shared instance serves every request of
	 * this class.
	 */
	private static final TypeReference subPojoType = new TypeReference<DataResponse<UserPojo>>() {};

	static {
		// Runs once, when the class is initialized, so this happens before the first request is
		// constructed.
		JsonUtil.preload(subPojoType);
	}



	public LoginByOtherRequest() {
		super(new LoginByOtherParam());
	}

	public LoginByOtherParam typedParam() {
		return (LoginByOtherParam) this.param;
	}

	public static final class LoginByOtherParam implements Params {

		/**
		 * Holds the caller's map reference as it is. Its values are typed Object, so their shape
		 * is left to the caller.
		 */
		Map<String,Object> platformInfo;
		String platformName;

		public void setPlatformInfo(Map<String, Object> platformInfo) {
			this.platformInfo = platformInfo;
		}

		public void setPlatformName(String platformName) {
			this.platformName = platformName;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/user.loginByOther";
	}

	@Override
	public final Params getParam() {
		return (LoginByOtherParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return subPojoType;
	}

}
