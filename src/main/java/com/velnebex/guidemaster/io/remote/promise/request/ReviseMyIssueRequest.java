/*
 * Builds the revise-my-issue request. A UserParams subclass holds the new content, a question id,
 * a reply id and a type code, and no response body type is declared. All four setters return the
 * parameter itself, so the fields can be filled in one chain.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

public final class ReviseMyIssueRequest extends ApiRequest {

	public ReviseMyIssueRequest() {
		super(new ReviseMyIssueParam());
	}

	public ReviseMyIssueParam typedParam() {
		return (ReviseMyIssueParam) this.param;
	}

	public static final class ReviseMyIssueParam extends UserParams {

		String content;
		/**
		 * The two ids are longs and default to 0, as type does; content defaults to null.
		 */
		long questionId;
		long replyId;
		int type;

		/**
		 * Chaining example: typedParam().setContent(text).setQuestionId(5L).setType(1) leaves
		 * replyId at 0.
		 */
		public ReviseMyIssueParam setContent(String content) {
			this.content = content;
			return this;
		}

		public ReviseMyIssueParam setQuestionId(long questionId) {
			this.questionId = questionId;
			return this;
		}

		public ReviseMyIssueParam setReplyId(long replyId) {
			this.replyId = replyId;
			return this;
		}

		public ReviseMyIssueParam setType(int type) {
			this.type = type;
			return this;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/user.reviseMyIssue";
	}

	@Override
	public final Params getParam() {
		return (ReviseMyIssueParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}

}
