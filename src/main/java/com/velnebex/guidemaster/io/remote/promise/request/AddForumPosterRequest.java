/*
 * Builds the request for the forum.addForumPoster API path. Callers fill the AddForumPosterParam
 * returned by getRequestParam and attach ForumPosterTagImage entries through its tag image list.
 * The three overrides give ApiRequest the path, the parameter object and the response type. The
 * param object is created in the constructor and handed to the superclass, which is why both
 * getters can cast the inherited param field back to AddForumPosterParam. The response is
 * described as DataResponse<SuccessPojo>, and that type reference is passed to JsonUtil.preload
 * once, when the class is initialized.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PositionedText;
import com.velnebex.guidemaster.io.remote.promise.pojo.SuccessPojo;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.type.TypeReference;

/** 发帖 */
public final class AddForumPosterRequest extends ApiRequest {

    /**
     * Fields left unset keep Java defaults: gameId, type and primaryId are 0, and the strings,
     * invalidIds and tagImageList are null. Each setter returns this, so the object can be filled
     * in one chain such as getRequestParam().setTitle(t).setContent(c).setGameId(3).
     */
    public static final class AddForumPosterParam extends UserParams {
        String title; //标题
        String content; //内容
        int gameId;
        int type;
        long primaryId;
        int[] invalidIds;

        @SuppressWarnings({"unchecked", "rawtypes"})
        ArrayList<ForumPosterTagImage> tagImageList;

        /**
         * Returns the stored list itself, so adding to it changes what this parameter object
         * holds.
         */
        public final ArrayList<ForumPosterTagImage> getTagImageList() {
            return tagImageList;
        }

        public final int getType() {
            return type;
        }

        public final AddForumPosterParam setContent(String content) {
            this.content = content;
            return this;
        }

        public final AddForumPosterParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final AddForumPosterParam setInvalidIds(int[] invalidIds) {
            this.invalidIds = invalidIds;
            return this;
        }

        public final AddForumPosterParam setPrimaryId(long primaryId) {
            this.primaryId = primaryId;
            return this;
        }

        /**
         * Takes a raw ArrayList and stores it unchecked into the typed field, so the caller must
         * supply only ForumPosterTagImage elements. Any other element shows up as a
         * ClassCastException only when it is read as ForumPosterTagImage.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final AddForumPosterParam setTagImageList(ArrayList tagImageList) {
            this.tagImageList = tagImageList;
            return this;
        }

        public final AddForumPosterParam setTitle(String title) {
            this.title = title;
            return this;
        }

        public final AddForumPosterParam setType(int type) {
            this.type = type;
            return this;
        }
    }

    /**
     * Jackson skips the imgKey property both when writing and when reading this object. imgKey can
     * still be set and read locally through setImgKey and getImgKey without appearing in Jackson
     * output. imgId, despWord, replyVisible and floatTagList are not excluded.
     */
    @JsonIgnoreProperties({"imgKey"})
    public static final class ForumPosterTagImage implements Params {
        String imgKey;
        int imgId;
        String despWord;
        int replyVisible;
        @SuppressWarnings({"unchecked", "rawtypes"})
        ArrayList<PositionedText> floatTagList;

        public final int getImgId() {
            return imgId;
        }

        public final String getImgKey() {
            return imgKey;
        }

        public final int getReplyVisible() {
            return replyVisible;
        }

        public final ForumPosterTagImage setDespWord(String despWord) {
            this.despWord = despWord;
            return this;
        }

        // Same unchecked raw-list store as setTagImageList; the elements must be PositionedText.
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final ForumPosterTagImage setFloatTagList(ArrayList floatTagList) {
            this.floatTagList = floatTagList;
            return this;
        }

        public final ForumPosterTagImage setImgId(int imgId) {
            this.imgId = imgId;
            return this;
        }

        public final ForumPosterTagImage setImgKey(String imgKey) {
            this.imgKey = imgKey;
            return this;
        }

        // Unlike the other setters here it returns void, so it cannot be chained and must be
        // called as its own statement.
        public final void setReplyVisible(int replyVisible) {
            this.replyVisible = replyVisible;
        }
    }

    /** 返回值 */
    private static final TypeReference responseType = new TypeReference<DataResponse<SuccessPojo>>() {};
    static{
        // The anonymous TypeReference subclass keeps the full generic type
        // DataResponse<SuccessPojo> past erasure. Because this block comes after the field
        // initializer, it runs once responseType is assigned and passes a non-null reference.
        JsonUtil.preload(responseType);
    }

    public AddForumPosterRequest() {
        super(new AddForumPosterParam());
    }

    /**
     * Casts the param object back to its concrete type so callers can reach the setters; the cast
     * matches the instance created in the constructor.
     */
    public final AddForumPosterParam getRequestParam() {
        return (AddForumPosterParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/forum.addForumPoster";
    }

    /**
     * Returns the same object as getRequestParam, typed as Params.
     */
    @Override
    public final Params getParam() {
        return (AddForumPosterParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }
}
