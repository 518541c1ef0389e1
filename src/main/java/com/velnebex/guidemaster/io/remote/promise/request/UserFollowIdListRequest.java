/*
 * Requests the followed users' ids with a plain UserParams and decodes the data part of a
 * successful reply into a PagedResult of IdHolder. There is nothing extra to set, so callers
 * construct it and call send.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.IdHolder;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 获取关注列表UID
 */
public final class UserFollowIdListRequest extends ApiRequest {
    private static final TypeReference subPojoType;

    static {
        // Shared by all instances; preloaded into JsonUtil once when the class loads.
        subPojoType = new TypeReference<DataResponse<PagedResult<IdHolder>>>() {
        };
        JsonUtil.preload(subPojoType);
    }

    public UserFollowIdListRequest() {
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
        return "/api/user.getUserFollowIdList";
    }

}
