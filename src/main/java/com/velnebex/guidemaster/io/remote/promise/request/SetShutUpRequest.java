/*
 * Sends the topic.setShutUp request naming a user by ouid, a topicId and an isShutUp flag. It
 * declares no response type, since getSubPojoType returns null.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

/** 设置禁言 */
public final class SetShutUpRequest extends ApiRequest {

    /**
     * All three fields are ints that default to 0, so an unset isShutUp holds 0. The void setters
     * must each be called as separate statements.
     */
    public static final class SetShutUpParam extends UserParams {
        int ouid;
        int topicId;
        int isShutUp;

        public final void setIsShutUp(int isShutUp) {
            this.isShutUp = isShutUp;
        }

        public final void setOuid(int ouid) {
            this.ouid = ouid;
        }

        public final void setTopicId(int topicId) {
            this.topicId = topicId;
        }
    }

    public SetShutUpRequest() {
        super(new SetShutUpParam());
    }

    public final SetShutUpParam getRequestParam() {
        return (SetShutUpParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.setShutUp";
    }

    @Override
    public final Params getParam() {
        return (SetShutUpParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return null;
    }
}
