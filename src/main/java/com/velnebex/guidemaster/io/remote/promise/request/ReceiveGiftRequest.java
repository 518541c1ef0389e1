/*
 * Builds the receive-gift request. A UserParams subclass carries one integer id set through
 * typedParam(), and the reply is typed as DataResponse<GiftPojo>, preloaded once when the class
 * initializes.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;

import org.codehaus.jackson.type.TypeReference;

public final class ReceiveGiftRequest extends ApiRequest {

	/**
	 * An anonymous subclass, so the generic argument GiftPojo survives erasure and can be read at
	 * runtime.
	 */
	private static final TypeReference subPojoType = new TypeReference<DataResponse<GiftPojo>>() {};

	static {
		JsonUtil.preload(subPojoType);
	}


	public ReceiveGiftRequest() {
		super(new ReceiveGiftParam());
	}

	public ReceiveGiftParam typedParam() {
		return (ReceiveGiftParam) this.param;
	}

	public static final class ReceiveGiftParam extends UserParams {

		/**
		 * Defaults to 0 when setId is never called.
		 */
		int id;

		public void setId(int id) {
			this.id = id;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/gift.receiveGift";
	}

	@Override
	public final Params getParam() {
		return (ReceiveGiftParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return subPojoType;
	}

}
