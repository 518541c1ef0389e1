/*
 * Pages through the user's blocked list at /api/user.getBlackList using the PageApiRequest base.
 * Entries come back as UserPojo inside a PagedResult. No subclass of its own is needed: a plain
 * UserParams is sent.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.codehaus.jackson.type.TypeReference;

public final class GetBlackListRequest extends PageApiRequest {
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedResult<UserPojo>>>() {};

    static {
        JsonUtil.preload(responseType);
    }

    public GetBlackListRequest() {
        // A bare UserParams goes to the base, since this endpoint takes no fields beyond it.
        super(new UserParams());
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.getBlackList";
    }

    /**
     * This override stays protected and there is no getRequestParam, so callers outside the
     * hierarchy cannot reach the param.
     */
    @Override
    protected final Params getParam() {
        return (UserParams) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }
}
