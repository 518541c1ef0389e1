/*
 * Sends a request to the topic.addGroupBlackList path carrying a group id and an ouid, which are
 * filled in through getRequestParam before the request runs. getSubPojoType returns null, so,
 * unlike the requests that preload a response type, this one declares no response body type.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

/** 加黑 */
public final class AddGroupBlackListRequest extends ApiRequest {

    /**
     * Setters return void here, so each must be its own statement; ouid stays 0 and groupId stays
     * null if not set.
     */
    public static final class AddGroupBlackListParam extends UserParams {
        String groupId;
        int ouid;

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public final void setOuid(int ouid) {
            this.ouid = ouid;
        }
    }

    public AddGroupBlackListRequest() {
        super(new AddGroupBlackListParam());
    }

    public final AddGroupBlackListParam getRequestParam() {
        return (AddGroupBlackListParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.addGroupBlackList";
    }

    @Override
    public final Params getParam() {
        return (AddGroupBlackListParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return null;
    }
}
