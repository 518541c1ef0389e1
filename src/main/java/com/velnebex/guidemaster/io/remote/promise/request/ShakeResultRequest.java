/*
 * Requests the shake result with a plain UserParams and decodes the data part of a successful
 * reply as a single UserPojo, not a paged list. There are no extra parameters to set, so a caller
 * only constructs it and calls send.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 摇一摇结果
 */
public final class ShakeResultRequest extends ApiRequest {

    private static final TypeReference subPojoType;

    static {
        // Shared by all instances; preloaded into JsonUtil once when the class loads.
        subPojoType = new TypeReference<DataResponse<UserPojo>>() {
        };
        JsonUtil.preload(subPojoType);
    }

    public ShakeResultRequest() {
        super(new UserParams());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    @Override
    protected final Params getParam() {
        return (UserParams) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.getShakeResult";
    }

}
