/*
 * Fetches one forum's details from /api/forum.getForumDetailInfo. The constructor hands a
 * GetForumDetailInfoParam to the ApiRequest base. Callers set it through getRequestParam with void
 * setters. The reply is read as a DataResponse wrapping an AppPojo, the same type
 * GetAppDetailInfoRequest declares.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

public final class GetForumDetailInfoRequest extends ApiRequest {
    /**
     * The anonymous subclass keeps DataResponse<AppPojo> at runtime. The static instance is
     * preloaded once.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<AppPojo>>() {};

    static {
        JsonUtil.preload(responseType);
    }

    public GetForumDetailInfoRequest() {
        super(new GetForumDetailInfoParam());
    }

    public final GetForumDetailInfoParam getRequestParam() {
        // The cast relies on param being the GetForumDetailInfoParam passed to super in the
        // constructor.
        return (GetForumDetailInfoParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/forum.getForumDetailInfo";
    }

    @Override
    public final Params getParam() {
        return (GetForumDetailInfoParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Mirrors GetAppDetailInfoParam but keys on forumId instead of appId. All four ints start at
     * 0.
     */
    public static final class GetForumDetailInfoParam implements Params {
        int fillBasic;
        int forumId;
        int tabVisible;
        int typeVisible;

        /**
         * Returns the stored int rather than a boolean, 0 unless set. isTypeVisible behaves the
         * same for typeVisible.
         */
        public final int isTabVisible() {
            return tabVisible;
        }

        public final int isTypeVisible() {
            return typeVisible;
        }

        public final void setFillBasic(int fillBasic) {
            this.fillBasic = fillBasic;
        }

        public final void setForumId(int forumId) {
            this.forumId = forumId;
        }

        public final void setTabVisible(int tabVisible) {
            this.tabVisible = tabVisible;
        }

        public final void setTypeVisible(int typeVisible) {
            this.typeVisible = typeVisible;
        }
    }
}
