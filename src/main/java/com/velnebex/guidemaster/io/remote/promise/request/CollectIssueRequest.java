/*
 * Sends a request to mark a post as collected at /api/user.collectIssue. The constructor hands a
 * new CollectIssueParam to the ApiRequest base. Callers fill it through getRequestParam with
 * chained setters. getApiPath and getSubPojoType then give the base the endpoint and the Jackson
 * type for the reply, a DataResponse wrapping a CollectRequest.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.CollectRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

/**
 * 收藏帖子
 */
public final class CollectIssueRequest extends ApiRequest {
    /**
     * The empty anonymous subclass lets Jackson's TypeReference keep the full generic type
     * DataResponse<CollectRequest> at runtime. A single static instance is shared by every request
     * of this class.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<CollectRequest>>() {};

    static {
        // Runs once, when the class is first initialized, so the type reaches JsonUtil.preload
        // before any instance exists.
        JsonUtil.preload(responseType);
    }

    public CollectIssueRequest() {
        super(new CollectIssueParam());
    }

    /**
     * The cast relies on param holding the CollectIssueParam built in the constructor. Any other
     * object there would throw ClassCastException.
     */
    public final CollectIssueParam getRequestParam() {
        return (CollectIssueParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.collectIssue";
    }

    @Override
    public final Params getParam() {
        return (CollectIssueParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Numeric fields left unset keep the Java default of 0.
     */
    public static final class CollectIssueParam extends UserParams {
        long issueId;
        int gameId;
        long questionId;
        int issueType;

        public final CollectIssueParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final CollectIssueParam setIssueId(long issueId) {
            this.issueId = issueId;
            return this;
        }

        public final CollectIssueParam setIssueType(int issueType) {
            this.issueType = issueType;
            return this;
        }

        public final CollectIssueParam setQuestionId(long questionId) {
            this.questionId = questionId;
            return this;
        }
    }
}
