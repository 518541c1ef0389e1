/*
 * Fetches a game's app list from /api/game.getAppInfoList through the PageApiRequest base. The
 * constructor supplies a GetAppInfoListParam, and callers fill it through getRequestParam. The
 * reply is read as a DataResponse wrapping a PagedResult of AppPojo.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

public final class GetAppInfoListRequest extends PageApiRequest {
    /**
     * The anonymous subclass keeps the nested generic type DataResponse<PagedResult<AppPojo>> at
     * runtime. It is held statically and preloaded once.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedResult<AppPojo>>>() {};

    static {
        JsonUtil.preload(responseType);
    }

    public GetAppInfoListRequest() {
        super(new GetAppInfoListParam());
    }

    /**
     * The cast holds only while param is the GetAppInfoListParam given to the base in the
     * constructor.
     */
    public final GetAppInfoListParam getRequestParam() {
        return (GetAppInfoListParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/game.getAppInfoList";
    }

    @Override
    public final Params getParam() {
        return (GetAppInfoListParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Implements Params directly, not UserParams. Both ids start at 0.
     */
    public static final class GetAppInfoListParam implements Params {
        int gameId;
        int type;

        /**
         * Returns this, so setGameId(3).setType(1) fills both fields in one statement.
         */
        public final GetAppInfoListParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final GetAppInfoListParam setType(int type) {
            this.type = type;
            return this;
        }
    }
}
