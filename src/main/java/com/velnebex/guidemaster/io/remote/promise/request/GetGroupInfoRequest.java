/*
 * Fetches group details from /api/topic.getGroupInfo. The constructor gives the ApiRequest base a
 * GetGroupInfoParam, which extends UserParams. The reply is read as a DataResponse wrapping a
 * GroupInfoPojo, a type preloaded once in the static block.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfoPojo;

import org.codehaus.jackson.type.TypeReference;

public final class GetGroupInfoRequest extends ApiRequest {
    /**
     * The anonymous subclass keeps DataResponse<GroupInfoPojo> as a full generic type at runtime.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<GroupInfoPojo>>() {};

    static {
        JsonUtil.preload(responseType);
    }

    public GetGroupInfoRequest() {
        super(new GetGroupInfoParam());
    }

    public final GetGroupInfoParam getRequestParam() {
        // The cast holds only while param is the GetGroupInfoParam created in the constructor.
        return (GetGroupInfoParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.getGroupInfo";
    }

    @Override
    public final Params getParam() {
        return (GetGroupInfoParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Both setters return void. Either field left unset keeps its default.
     */
    public static final class GetGroupInfoParam extends UserParams {
        /**
         * A String here, unlike the int groupId in GetBeautifulDetailListParam. It stays null
         * unless set, while topicId stays 0.
         */
        String groupId;
        int topicId;

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public final void setTopicId(int topicId) {
            this.topicId = topicId;
        }
    }
}
