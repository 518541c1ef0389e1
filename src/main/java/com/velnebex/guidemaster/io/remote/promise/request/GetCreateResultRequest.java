/*
 * Reads the outcome of a group creation from /api/topic.getCreateResult, keyed by a topic id. The
 * id is held in a GetCreateResultParam built in the constructor. The reply is read as a
 * DataResponse wrapping a TopicGroup, the same type CreateGroupRequest uses.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.TopicGroup;

import org.codehaus.jackson.type.TypeReference;

public final class GetCreateResultRequest extends ApiRequest {
    /**
     * The anonymous subclass keeps DataResponse<TopicGroup> at runtime. It is preloaded once in
     * the static block.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<TopicGroup>>() {};

    static {
        JsonUtil.preload(responseType);
    }

    public GetCreateResultRequest() {
        super(new GetCreateResultParam());
    }

    public final GetCreateResultParam getRequestParam() {
        return (GetCreateResultParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.getCreateResult";
    }

    @Override
    public final Params getParam() {
        return (GetCreateResultParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Implements Params directly, not UserParams. topicId stays 0 unless set, and the setter
     * returns void.
     */
    public static final class GetCreateResultParam implements Params {
        int topicId;

        public final void setTopicId(int topicId) {
            this.topicId = topicId;
        }
    }
}
