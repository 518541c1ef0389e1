/*
 * Builds the request for the reply.addGuideImageReply path, carrying a questionId, a lead word, a
 * game id, a list of GuideImageReplyTagImage entries and invalid ids. Callers fill the
 * AddGuideImageReplyParam from getRequestParam and add image entries through the list that
 * getTagImageList returns or setTagImageList stores. The response type DataResponse<ReplyPojo> is
 * captured in a TypeReference and handed to JsonUtil.preload once, when the class initializes.
 * getSubPojoType returns that same reference.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PositionedText;
import com.velnebex.guidemaster.io.remote.promise.pojo.ReplyPojo;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.type.TypeReference;

/** 回复图片提问 */
public final class AddGuideImageReplyRequest extends ApiRequest {

    /**
     * Unset fields keep Java defaults: questionId and gameId are 0 and the rest are null. Each
     * setter returns this, so a chain such as setQuestionId(7L).setGameId(3).setLeadWord(w) fills
     * the object in one expression.
     */
    public static final class AddGuideImageReplyParam extends UserParams {
        long questionId; // 问题id
        String leadWord; // 描述
        int gameId; // 游戏id
        @SuppressWarnings({"unchecked", "rawtypes"})
        ArrayList<GuideImageReplyTagImage> tagImageList;
        int[] invalidIds;

        /**
         * Returns the held list itself, not a copy, so a caller adding entries modifies this
         * parameter object.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final ArrayList<GuideImageReplyTagImage> getTagImageList() {
            return tagImageList;
        }

        public final AddGuideImageReplyParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final AddGuideImageReplyParam setInvalidIds(int[] invalidIds) {
            this.invalidIds = invalidIds;
            return this;
        }

        public final AddGuideImageReplyParam setLeadWord(String leadWord) {
            this.leadWord = leadWord;
            return this;
        }

        public final AddGuideImageReplyParam setQuestionId(long questionId) {
            this.questionId = questionId;
            return this;
        }

        /**
         * The raw ArrayList goes into the typed field unchecked. Its elements must be
         * GuideImageReplyTagImage, or reading one back as that type throws ClassCastException.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final AddGuideImageReplyParam setTagImageList(ArrayList tagImageList) {
            this.tagImageList = tagImageList;
            return this;
        }
    }

    /**
     * Jackson ignores imgKey on both write and read, keeping it a local-only value beside imgId,
     * despWord and floatTagList. Unlike ForumPosterTagImage, this type has no replyVisible field.
     */
    @JsonIgnoreProperties({"imgKey"})
    public static final class GuideImageReplyTagImage implements Params {
        String imgKey;
        int imgId;
        String despWord;
        @SuppressWarnings({"unchecked", "rawtypes"})
        ArrayList<PositionedText> floatTagList;

        public final int getImgId() {
            return imgId;
        }

        public final String getImgKey() {
            return imgKey;
        }

        public final GuideImageReplyTagImage setDespWord(String despWord) {
            this.despWord = despWord;
            return this;
        }

        // Stores the raw list unchecked; it must hold PositionedText elements.
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final GuideImageReplyTagImage setFloatTagList(ArrayList floatTagList) {
            this.floatTagList = floatTagList;
            return this;
        }

        public final GuideImageReplyTagImage setImgId(int imgId) {
            this.imgId = imgId;
            return this;
        }

        public final GuideImageReplyTagImage setImgKey(String imgKey) {
            this.imgKey = imgKey;
            return this;
        }
    }

    /** 返回 */
    private static final TypeReference responseType = new TypeReference<DataResponse<ReplyPojo>>() {};
    static {
        // Runs after the responseType initializer above it, so preload receives the assigned
        // reference.
        JsonUtil.preload(responseType);
    }

    public AddGuideImageReplyRequest() {
        super(new AddGuideImageReplyParam());
    }

    /**
     * The cast matches the AddGuideImageReplyParam created in the constructor.
     */
    public final AddGuideImageReplyParam getRequestParam() {
        return (AddGuideImageReplyParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/reply.addGuideImageReply";
    }

    @Override
    public final Params getParam() {
        return (AddGuideImageReplyParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }
}
