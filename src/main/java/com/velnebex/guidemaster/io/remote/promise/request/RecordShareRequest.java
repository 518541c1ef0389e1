/*
 * Builds the request for the user.recordShare path. A UserParams subclass carries a mobile string
 * and a share id, filled through typedParam(). getSubPojoType returns null, so no response body
 * type is declared.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class RecordShareRequest extends ApiRequest
{

	public RecordShareRequest()
	{
		super(new RecordShareParam());
	}

	public static final class RecordShareParam extends UserParams
	{
		/**
		 * mobile stays null and shareId stays 0 until their setters run.
		 */
		String mobile;
		int shareId;
		public void setMobile(String mobile)
		{
			this.mobile = mobile;
		}

		public void setShareId(int shareId)
		{
			this.shareId = shareId;
		}
	}

	@Override
	protected final String getApiPath()
	{
		return "/api/user.recordShare";
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType()
	{
		return null;
	}

	@Override
	public final Params getParam()
	{
		return (RecordShareParam) this.param;
	}

	public RecordShareParam typedParam()
	{
		return (RecordShareParam)param;
	}

}
