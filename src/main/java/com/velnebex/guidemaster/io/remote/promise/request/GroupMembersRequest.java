/*
 * Requests one page of group members: the parameter adds a topicId to UserParams, paging comes
 * from PageApiRequest's PageParams, and a successful reply's data is decoded into a PagedResult of
 * GroupMember.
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

/**
 * @Des 群成员列表
 */
public final class GroupMembersRequest extends PageApiRequest {
    /**
     * Built once in the static block and preloaded into JsonUtil when the class loads, so every
     * instance shares the same reference.
     */
    private static final TypeReference subPojoType;

    static {
        subPojoType = new TypeReference<DataResponse<PagedResult<GroupMember>>>() {
        };
        JsonUtil.preload(subPojoType);
    }

    public GroupMembersRequest() {
        super(new GroupMembersParam());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    /**
     * Gives the concrete parameter type so callers can reach setTopicId.
     */
    public final GroupMembersParam getTypedParam() {
        return (GroupMembersParam) this.param;
    }

    @Override
    public final Params getParam() {
        return (GroupMembersParam) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/topic.getGroupMembers";
    }

    public static final class GroupMembersParam extends UserParams {
        /**
         * Stays 0 unless setTopicId is called before send.
         */
        int topicId;

        public final void setTopicId(int topicId) {
            this.topicId = topicId;
        }
    }
}
