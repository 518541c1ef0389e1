/*
 * Queries /api/topic.getDeleteResult for a topic id held in a GetDeleteResultParam. The param is
 * built in the constructor and reached through getRequestParam. No response type is declared and
 * nothing is preloaded.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;

import org.codehaus.jackson.type.TypeReference;

public final class GetDeleteResultRequest extends ApiRequest {
    public GetDeleteResultRequest() {
        super(new GetDeleteResultParam());
    }

    public final GetDeleteResultParam getRequestParam() {
        return (GetDeleteResultParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.getDeleteResult";
    }

    @Override
    public final Params getParam() {
        return (GetDeleteResultParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        // Returns null, so no response type is handed to the base for this endpoint.
        return null;
    }

    /**
     * Implements Params directly. topicId defaults to 0.
     */
    public static final class GetDeleteResultParam implements Params {
        int topicId;

        public final void setTopicId(int topicId) {
            this.topicId = topicId;
        }
    }
}
