/*
 * Sends the topic.updateGroup request carrying a topicId plus one field name and one string value
 * per request. The response type DataResponse<GroupLogoPojo> is captured once and passed to
 * JsonUtil.preload in the static block.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupLogoPojo;

import org.codehaus.jackson.type.TypeReference;

/** 设置圈子信息 */
public final class UpdateGroupRequest extends ApiRequest {

    /** 返回 */
    private static final TypeReference responseType = new TypeReference<DataResponse<GroupLogoPojo>>() {};
    static {
        // The static block follows the responseType initializer, so preload sees the assigned
        // reference even though the field is declared above the nested param class.
        JsonUtil.preload(responseType);
    }

    /**
     * The param holds a single field/value pair, filled for example with setTopicId(5),
     * setField(f) and setValue(v). Two values therefore need two separate requests.
     */
    public static final class UpdateGroupParam extends UserParams {
        int topicId;
        String field;
        String value;

        public final void setField(String field) {
            this.field = field;
        }

        public final void setTopicId(int topicId) {
            this.topicId = topicId;
        }

        public final void setValue(String value) {
            this.value = value;
        }
    }

    public UpdateGroupRequest() {
        super(new UpdateGroupParam());
    }

    public final UpdateGroupParam getRequestParam() {
        return (UpdateGroupParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.updateGroup";
    }

    @Override
    public final Params getParam() {
        return (UpdateGroupParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }
}
