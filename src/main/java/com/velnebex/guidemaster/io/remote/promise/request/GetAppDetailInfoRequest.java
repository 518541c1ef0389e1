/*
 * Fetches one game's details from /api/game.getAppDetailInfo. The constructor hands a
 * GetAppDetailInfoParam to the ApiRequest base. Callers fill it through getRequestParam with void
 * setters. The reply is read as a DataResponse wrapping an AppPojo, the same response type
 * GetForumDetailInfoRequest declares.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

/**
 * 获取游戏详情
 */
public final class GetAppDetailInfoRequest extends ApiRequest {
    /**
     * The anonymous subclass keeps DataResponse<AppPojo> as a full generic type at runtime. It is
     * static and preloaded once in the block below.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<AppPojo>>() {};

    static {
        JsonUtil.preload(responseType);
    }

    public GetAppDetailInfoRequest() {
        super(new GetAppDetailInfoParam());
    }

    /**
     * The cast relies on param being the GetAppDetailInfoParam passed to super.
     */
    public final GetAppDetailInfoParam getRequestParam() {
        return (GetAppDetailInfoParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/game.getAppDetailInfo";
    }

    @Override
    public final Params getParam() {
        return (GetAppDetailInfoParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * All four fields are ints and start at 0. Unlike the chaining params, each setter returns
     * void.
     */
    public static final class GetAppDetailInfoParam implements Params {
        int appId;
        int fillBasic;
        int tabVisible;
        int typeVisible;

        /**
         * Despite the is prefix, this returns the stored int, not a boolean. It is 0 until
         * setTabVisible is called, and isTypeVisible below works the same way.
         */
        public final int isTabVisible() {
            return tabVisible;
        }

        public final int isTypeVisible() {
            return typeVisible;
        }

        public final void setAppId(int appId) {
            this.appId = appId;
        }

        public final void setFillBasic(int fillBasic) {
            this.fillBasic = fillBasic;
        }

        public final void setTabVisible(int tabVisible) {
            this.tabVisible = tabVisible;
        }

        public final void setTypeVisible(int typeVisible) {
            this.typeVisible = typeVisible;
        }
    }
}
