/*
 * Fetches ad entries from /api/ad.getAdInfoList through the PageApiRequest base. The base receives
 * a GetAdInfoListParam from the constructor. The reply is read as a DataResponse wrapping a
 * PagedResult of AdInfoPojo, a type preloaded once in the static block.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.AdInfoPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

public final class GetAdInfoListRequest extends PageApiRequest {
    /**
     * The anonymous subclass keeps the nested generic type DataResponse<PagedResult<AdInfoPojo>>
     * available to Jackson at runtime.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedResult<AdInfoPojo>>>() {};

    static {
        // Executes once at class initialization, so the type is preloaded before any request is
        // built.
        JsonUtil.preload(responseType);
    }

    public GetAdInfoListRequest() {
        super(new GetAdInfoListParam());
    }

    public final GetAdInfoListParam getRequestParam() {
        return (GetAdInfoListParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/ad.getAdInfoList";
    }

    @Override
    public final Params getParam() {
        return (GetAdInfoListParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Implements Params directly, not UserParams. adId stays 0 until set.
     */
    public static final class GetAdInfoListParam implements Params {
        int adId;

        /**
         * Returns this for chaining.
         */
        public final GetAdInfoListParam setAdId(int adId) {
            this.adId = adId;
            return this;
        }
    }
}
