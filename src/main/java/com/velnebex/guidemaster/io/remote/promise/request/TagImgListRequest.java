/*
 * Requests the images for a tag inside a poster, decoding the data part of a successful reply into
 * a PagedResult of ImagePojo. Its parameter implements Params directly and holds gameId, type,
 * posterId and primaryId, set by chained setters. It also exposes sid and uid getters that look up
 * the current user from GuideMasterApp each time they are called instead of storing them.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImagePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 海报中对应标签的图片列表
 */
public final class TagImgListRequest extends ApiRequest {

    private static final TypeReference subPojoType;

    public final TagImgListParam getTypedParam() {
        return (TagImgListParam) this.param;
    }

    /**
     * The type field is meant to take PRIMARY_TYPE or REPOSTER_TYPE; the setter itself accepts any
     * int.
     */
    public final static class TagImgListParam implements Params {
        public static final int PRIMARY_TYPE = 1;
        public static final int REPOSTER_TYPE = 2;

        int gameId;
        int type;
        long posterId;
        long primaryId;

        /**
         * Falls back to an empty string when no user is signed in.
         */
        public final String getSid() {
            UserPojo cur = GuideMasterApp.getInstance().getCurrentUser();
            return cur != null ? cur.sid : "";
        }

        /**
         * Falls back to 0 when no user is signed in.
         */
        public final int getUid() {
            UserPojo cur = GuideMasterApp.getInstance().getCurrentUser();
            return cur != null ? cur.uid.intValue() : 0;
        }

        public final TagImgListParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final TagImgListParam setPosterId(long posterId) {
            this.posterId = posterId;
            return this;
        }

        public final TagImgListParam setPrimaryId(long primaryId) {
            this.primaryId = primaryId;
            return this;
        }

        public final TagImgListParam setType(int type) {
            this.type = type;
            return this;
        }

    }

    public TagImgListRequest() {
        super(new TagImgListParam());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    @Override
    public final Params getParam() {
        return (TagImgListParam) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/forum.getTagImgListInPoster";
    }

    static {
        // Shared by all instances; preloaded into JsonUtil once when the class loads.
        subPojoType = new TypeReference<DataResponse<PagedResult<ImagePojo>>>() {
        };
        JsonUtil.preload(subPojoType);
    }

}
