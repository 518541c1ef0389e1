/*
 * Creates a topic group through /api/topic.createGroup. The constructor gives the ApiRequest base
 * a CreateGroupParam, and callers fill it through getRequestParam. The reply is read as a
 * DataResponse wrapping a TopicGroup, the same response type GetCreateResultRequest declares.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.TopicGroup;

import org.codehaus.jackson.type.TypeReference;

public final class CreateGroupRequest extends ApiRequest {
    /**
     * The anonymous TypeReference subclass keeps the generic type DataResponse<TopicGroup> at
     * runtime. It is held statically and preloaded once.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<TopicGroup>>() {};

    static {
        // Runs a single time, when the class is first initialized.
        JsonUtil.preload(responseType);
    }

    public CreateGroupRequest() {
        super(new CreateGroupParam());
    }

    /**
     * The cast holds only while param is the CreateGroupParam passed to super in the constructor.
     */
    public final CreateGroupParam getRequestParam() {
        return (CreateGroupParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.createGroup";
    }

    @Override
    public final Params getParam() {
        return (CreateGroupParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Unlike the chaining params elsewhere, these setters return void, so each needs its own
     * statement. The String fields stay null and the int fields stay 0 unless set.
     */
    public static final class CreateGroupParam extends UserParams {
        int gameId;
        String introduction;
        int logoId;
        String notice;
        String title;
        int type;

        public final void setGameId(int gameId) {
            this.gameId = gameId;
        }

        public final void setIntroduction(String introduction) {
            this.introduction = introduction;
        }

        public final void setLogoId(int logoId) {
            this.logoId = logoId;
        }

        public final void setNotice(String notice) {
            this.notice = notice;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final void setType(int type) {
            this.type = type;
        }
    }
}
