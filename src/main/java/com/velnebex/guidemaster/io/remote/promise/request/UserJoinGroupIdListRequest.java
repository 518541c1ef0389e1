/*
 * Requests the ids of joined groups with a plain UserParams and decodes the data part of a
 * successful reply into a PagedResult of StringId. There is nothing extra to set, so callers
 * construct it and call send.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.StringId;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 加入群列表
 */
public final class UserJoinGroupIdListRequest extends ApiRequest {
    private static final TypeReference subPojoType;

    static {
        // Shared by all instances; preloaded into JsonUtil once when the class loads.
        subPojoType = new TypeReference<DataResponse<PagedResult<StringId>>>() {
        };
        JsonUtil.preload(subPojoType);
    }

    public UserJoinGroupIdListRequest() {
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
        return "/api/user.getUserJoinGroupIdList";
    }

}
