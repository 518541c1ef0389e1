/*
 * Pages through a group's blocked members at /api/topic.getGroupBlacklist using the PageApiRequest
 * base. The group is chosen by a topic id in a GetGroupBlacklistParam. The reply is read as a
 * DataResponse wrapping a PagedResult of GroupMember.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupMember;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

public final class GetGroupBlacklistRequest extends PageApiRequest {
    /**
     * The anonymous subclass keeps DataResponse<PagedResult<GroupMember>> at runtime. It is static
     * and preloaded once.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedResult<GroupMember>>>() {};

    static {
        JsonUtil.preload(responseType);
    }

    public GetGroupBlacklistRequest() {
        super(new GetGroupBlacklistParam());
    }

    public final GetGroupBlacklistParam getRequestParam() {
        // The cast relies on param holding the GetGroupBlacklistParam passed to super.
        return (GetGroupBlacklistParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.getGroupBlacklist";
    }

    @Override
    public final Params getParam() {
        return (GetGroupBlacklistParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Extends UserParams, unlike the result-query params that implement Params directly. topicId
     * stays 0 until set.
     */
    public static final class GetGroupBlacklistParam extends UserParams {
        int topicId;

        public final void setTopicId(int topicId) {
            this.topicId = topicId;
        }
    }
}
