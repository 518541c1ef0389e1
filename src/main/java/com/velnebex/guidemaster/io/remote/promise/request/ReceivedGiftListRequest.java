/*
 * Requests one page of received gifts using a plain UserParams plus the inherited PageParams, and
 * decodes the data part of a successful reply into a PagedResult of GiftPojo. Paging is the only
 * thing callers adjust, through getPage and setPage.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 收到礼物列表
 */
public final class ReceivedGiftListRequest extends PageApiRequest {
    private static final TypeReference subPojoType;

    static {
        // Shared by all instances; preloaded into JsonUtil once when the class loads.
        subPojoType = new TypeReference<DataResponse<PagedResult<GiftPojo>>>() {
        };
        JsonUtil.preload(subPojoType);
    }

    public ReceivedGiftListRequest() {
        super(new UserParams());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    @Override
    public final Params getParam() {
        return (UserParams) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/gift.getReceivedGiftList";
    }

}
