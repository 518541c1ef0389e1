/*
 * Builds a paged request for the notice list. It carries only a plain UserParams, with no
 * request-specific fields, and declares the reply as DataResponse<PagedResult<NoticePojo>>. There
 * is no typedParam accessor; getParam returns the UserParams installed by the constructor.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.NoticePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

public final class PullNoticeListRequest extends PageApiRequest {

	/**
	 * The anonymous subclass keeps the nested generic type at runtime, and one instance serves all
	 * requests.
	 */
	private static final TypeReference subPojoType = new TypeReference<DataResponse<PagedResult<NoticePojo>>>(){};

	//抢先加载subPojoType的类信息
	static {
		JsonUtil.preload(subPojoType);
	}


	public PullNoticeListRequest() {
		super(new UserParams());
	}

	@Override
	protected final String getApiPath() {
		return "/api/user.pullNoticeList";
	}

	@Override
	public final Params getParam() {
		return (UserParams) param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return subPojoType;
	}
}
