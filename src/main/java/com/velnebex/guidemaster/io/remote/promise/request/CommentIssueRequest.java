/*
 * Posts a comment on a post through /api/comment.commentIssue. A CommentIssueParam is created in
 * the constructor and passed to the ApiRequest base. Callers reach it through getRequestParam and
 * chain its setters. The reply is read as a DataResponse wrapping a CommentRequest, the type
 * preloaded once in the static block.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

/**
 * 评论一个帖子
 */
public final class CommentIssueRequest extends ApiRequest {
    /**
     * The anonymous subclass keeps the generic type DataResponse<CommentRequest> available to
     * Jackson at runtime. It is static, so one instance serves all requests.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<CommentRequest>>() {};

    static {
        // Executes once at class initialization, before the first request is built.
        JsonUtil.preload(responseType);
    }

    public CommentIssueRequest() {
        super(new CommentIssueParam());
    }

    /**
     * Returns the param given to the base in the constructor, cast back to its concrete type so
     * the setters can be reached.
     */
    public final CommentIssueParam getRequestParam() {
        return (CommentIssueParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/comment.commentIssue";
    }

    @Override
    public final Params getParam() {
        return (CommentIssueParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Every setter returns this, so a call such as setIssueId(5).setGameId(2).setComment("hi")
     * fills three fields in one statement.
     */
    public static final class CommentIssueParam extends UserParams {
        /**
         * Stays null until setComment is called.
         */
        String comment;
        int gameId;
        long issueId;
        int issueType;
        /**
         * parentCommentId and parentUserId stay 0 unless set, for example when the comment answers
         * no earlier comment.
         */
        long parentCommentId;
        int parentUserId;
        long questionId;

        public final CommentIssueParam setComment(String comment) {
            this.comment = comment;
            return this;
        }

        public final CommentIssueParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final CommentIssueParam setIssueId(long issueId) {
            this.issueId = issueId;
            return this;
        }

        public final CommentIssueParam setIssueType(int issueType) {
            this.issueType = issueType;
            return this;
        }

        public final CommentIssueParam setParentCommentId(long parentCommentId) {
            this.parentCommentId = parentCommentId;
            return this;
        }

        public final CommentIssueParam setParentUserId(int parentUserId) {
            this.parentUserId = parentUserId;
            return this;
        }

        public final CommentIssueParam setQuestionId(long questionId) {
            this.questionId = questionId;
            return this;
        }
    }
}
