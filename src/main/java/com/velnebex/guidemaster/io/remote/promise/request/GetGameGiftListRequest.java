/*
 * Pages through gift entries at /api/gift.getGameGiftList using the PageApiRequest base. The
 * constructor supplies a GetGameGiftListParam, which extends UserParams. The reply is read as a
 * DataResponse wrapping a PagedResult of GiftPojo, preloaded once when the class initializes.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

public final class GetGameGiftListRequest extends PageApiRequest {
    /**
     * The anonymous subclass keeps the nested generic type DataResponse<PagedResult<GiftPojo>> at
     * runtime for Jackson.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedResult<GiftPojo>>>() {};

    static {
        JsonUtil.preload(responseType);
    }

    public GetGameGiftListRequest() {
        super(new GetGameGiftListParam());
    }

    public final GetGameGiftListParam getRequestParam() {
        // The cast holds only while param is the GetGameGiftListParam created in the constructor.
        return (GetGameGiftListParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/gift.getGameGiftList";
    }

    @Override
    public final Params getParam() {
        return (GetGameGiftListParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Extends UserParams, so it carries whatever that class adds on top of these three ints. Each
     * int stays 0 unless set.
     */
    public static final class GetGameGiftListParam extends UserParams {
        int gameId;
        int giftId;
        int type;

        /**
         * Returns void, so calls cannot be chained.
         */
        public final void setGameId(int gameId) {
            this.gameId = gameId;
        }

        public final void setGiftId(int giftId) {
            this.giftId = giftId;
        }

        public final void setType(int type) {
            this.type = type;
        }
    }
}
