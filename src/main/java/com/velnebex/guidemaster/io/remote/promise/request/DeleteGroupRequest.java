/*
 * Deletes a topic group through /api/topic.deleteGroup. The id travels in a DeleteGroupParam built
 * in the constructor and reached through getRequestParam. No response type is declared.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class DeleteGroupRequest extends ApiRequest {
    public DeleteGroupRequest() {
        super(new DeleteGroupParam());
    }

    public final DeleteGroupParam getRequestParam() {
        return (DeleteGroupParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.deleteGroup";
    }

    @Override
    public final Params getParam() {
        return (DeleteGroupParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        // Returns null, so no response type is given to the base and nothing is preloaded.
        return null;
    }

    public static final class DeleteGroupParam extends UserParams {
        /**
         * Stays 0 if setTopicId is never called.
         */
        int topicId;

        public final void setTopicId(int topicId) {
            this.topicId = topicId;
        }
    }
}
