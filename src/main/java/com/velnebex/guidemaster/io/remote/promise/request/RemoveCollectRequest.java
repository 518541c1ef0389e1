/*
 * Builds the remove-collect request around a long collect id carried in a UserParams subclass.
 * This parameter also exposes a getter, so the id set through typedParam() can be read back.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class RemoveCollectRequest extends ApiRequest {

	public RemoveCollectRequest() {
		super(new RemoveCollectParam());
	}

	public RemoveCollectParam typedParam() {
		return (RemoveCollectParam) this.param;
	}

	public static final class RemoveCollectParam extends UserParams {

		/**
		 * A long rather than an int, so ids above 2147483647 fit; it defaults to 0.
		 */
		long collectId;

		public void setCollectId(long collectId) {
			this.collectId = collectId;
		}

		public long getCollectId() {
			return collectId;
		}
	}

	@Override
	protected final String getApiPath() {
		return "/api/user.removeCollect";
	}

	@Override
	public final Params getParam() {
		return (RemoveCollectParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		// Null means no response body type is declared for this request.
		return null;
	}

}
