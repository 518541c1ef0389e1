/*
 * Fetches filter words from /api/sys.filter.getFilterWords. The request sends an empty param and
 * reads the reply as a DataResponse wrapping a PagedResult of String. It extends ApiRequest, not
 * PageApiRequest, even though the result type is paged.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

/**
 * 获取过滤词
 */
public final class GetFilterWordsRequest extends ApiRequest {
    /**
     * The anonymous subclass keeps DataResponse<PagedResult<String>> as a full generic type at
     * runtime.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedResult<String>>>() {};

    static {
        JsonUtil.preload(responseType);
    }

    /**
     * There is no getRequestParam here because FilterWordsParam has nothing to set.
     */
    public GetFilterWordsRequest() {
        super(new FilterWordsParam());
    }

    @Override
    protected final String getApiPath() {
        return "/api/sys.filter.getFilterWords";
    }

    @Override
    public final Params getParam() {
        return (FilterWordsParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Empty marker class satisfying Params. It carries no fields.
     */
    public static final class FilterWordsParam implements Params { }
}
