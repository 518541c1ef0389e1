/*
 * Builds the receive-pay request from an activity id and a share id, both set through
 * typedParam(), and types the reply as DataResponse<AccountLink>. The parameter extends
 * UserParams. The response reference is a single static instance, preloaded during class
 * initialization.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.AccountLink;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

public final class ReceivePayRequest extends ApiRequest {
	/**
	 * One shared instance; the anonymous subclass is what keeps the AccountLink type argument at
	 * runtime.
	 */
	private static final TypeReference subPojoType = new TypeReference<DataResponse<AccountLink>>(){};
	static {
		JsonUtil.preload(subPojoType);
	}

	public ReceivePayRequest() {
		super(new ReceivePayParam());
	}

	public ReceivePayParam typedParam() {
		return (ReceivePayParam)this.param;
	}

	public static final class ReceivePayParam extends UserParams {
		/**
		 * Both ids stay 0 until their setters are called.
		 */
		int activityId;
		int shareId;

		public void setActivityId(int activityId) {
			this.activityId = activityId;
		}

		public void setShareId(int shareId) {
			this.shareId = shareId;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/pay.receivePay";
	}

	@Override
	public final Params getParam() {
		return (ReceivePayParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return subPojoType;
	}

}
