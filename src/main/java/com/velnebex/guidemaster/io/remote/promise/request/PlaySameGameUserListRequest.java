/*
 * Requests one page of users who play the same game, with paging from PageApiRequest and an
 * optional gender filter on top of UserParams. A successful reply's data is decoded into a
 * PagedResult of UserPojo.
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
 * @Des 玩同款游戏用户列表
 */
public final class PlaySameGameUserListRequest extends PageApiRequest {
    private static final TypeReference subPojoType;

    static {
        // Shared by all instances; preloaded into JsonUtil once when the class loads.
        subPojoType = new TypeReference<DataResponse<PagedResult<UserPojo>>>() {
        };
        JsonUtil.preload(subPojoType);
    }


    public PlaySameGameUserListRequest() {
        super(new PlaySameGameParam());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    /**
     * Callers set gender through this typed view before send.
     */
    public final PlaySameGameParam getTypedParam() {
        return (PlaySameGameParam) this.param;
    }

    @Override
    public final Params getParam() {
        return (PlaySameGameParam) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.getPlaySameGameUserList";
    }

    public static final class PlaySameGameParam extends UserParams {
        /**
         * Stays 0 unless setGender is called; the code gives no meaning to specific values.
         */
        int gender;

        public final void setGender(int gender) {
            this.gender = gender;
        }

    }
}
