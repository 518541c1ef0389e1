/*
 * Sends the vote.voteIssue request, which identifies an issue by gameId, questionId, issueId and
 * issueType together with a vote value. It declares no response type, since getSubPojoType returns
 * null.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

/** 投票 */
public final class VoteIssueRequest extends ApiRequest {

    /**
     * Each setter returns this for chaining, as in
     * setGameId(3).setQuestionId(10L).setIssueId(22L).setIssueType(1).setVote(1). Any field left
     * unset keeps its Java default of 0. questionId and issueId are long, while the others are
     * int.
     */
    public static final class VoteIssueParam extends UserParams {
        int gameId;
        long questionId;
        long issueId;
        int issueType;
        int vote;

        public final VoteIssueParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final VoteIssueParam setIssueId(long issueId) {
            this.issueId = issueId;
            return this;
        }

        public final VoteIssueParam setIssueType(int issueType) {
            this.issueType = issueType;
            return this;
        }

        public final VoteIssueParam setQuestionId(long questionId) {
            this.questionId = questionId;
            return this;
        }

        public final VoteIssueParam setVote(int vote) {
            this.vote = vote;
            return this;
        }
    }

    public VoteIssueRequest() {
        super(new VoteIssueParam());
    }

    public final VoteIssueParam getRequestParam() {
        return (VoteIssueParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/vote.voteIssue";
    }

    @Override
    public final Params getParam() {
        return (VoteIssueParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return null;
    }
}
