/*
 * Pages through gallery images at /api/forum.gallery.getBeautifulDetailList using the
 * PageApiRequest base. The only input is a group id in a GetBeautifulDetailListParam created in
 * the constructor. The reply is read as a DataResponse wrapping a PagedResult of ImageInfo.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImageInfo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

public final class GetBeautifulDetailListRequest extends PageApiRequest {
    /**
     * The anonymous TypeReference subclass keeps DataResponse<PagedResult<ImageInfo>> intact at
     * runtime for Jackson. One static instance is shared.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedResult<ImageInfo>>>() {};

    static {
        // Runs once, the first time the class is initialized.
        JsonUtil.preload(responseType);
    }

    public GetBeautifulDetailListRequest() {
        super(new GetBeautifulDetailListParam());
    }

    public final GetBeautifulDetailListParam getRequestParam() {
        return (GetBeautifulDetailListParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/forum.gallery.getBeautifulDetailList";
    }

    @Override
    public final Params getParam() {
        return (GetBeautifulDetailListParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Implements Params directly. groupId is an int here and stays 0 unless set.
     */
    public static final class GetBeautifulDetailListParam implements Params {
        int groupId;

        /**
         * Returns this for chaining.
         */
        public final GetBeautifulDetailListParam setGroupId(int groupId) {
            this.groupId = groupId;
            return this;
        }
    }
}
