/*
 * Requests one page of followed users, combining a UserParams subclass with an ouid field and the
 * inherited PageParams, and decodes the data part of a successful reply into a PagedResult of
 * UserPojo. Callers set ouid through getTypedParam and adjust paging through getPage or setPage
 * before send.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 获取关注列表
 */
public final class UserFollowListRequest extends PageApiRequest {
    private static final TypeReference subPojoType;

    static {
        // Shared by all instances; preloaded into JsonUtil once when the class loads.
        subPojoType = new TypeReference<DataResponse<PagedResult<UserPojo>>>() {
        };
        JsonUtil.preload(subPojoType);
    }

    public UserFollowListRequest() {
        // Paging comes from the PageParams inherited from PageApiRequest.
        super(new UserFollowListParam());
    }

    public final UserFollowListParam getTypedParam() {
        return (UserFollowListParam) this.param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    /**
     * Casts only to UserParams, which still holds because UserFollowListParam extends it; use
     * getTypedParam to reach setOuid.
     */
    @Override
    protected final Params getParam() {
        return (UserParams) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.getUserFollowList";
    }

    public static final class UserFollowListParam extends UserParams {
        /**
         * The user whose follows are listed; 0 (not set) lists the signed-in user's.
         */
        int ouid;

        public final void setOuid(int ouid) {
            this.ouid = ouid;
        }
    }

}
