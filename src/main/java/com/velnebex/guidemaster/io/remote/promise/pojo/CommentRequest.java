/*
 * Takes only commentId in its constructor; content is initialised to an empty string before that
 * body runs, so it stays non-null until something assigns null to it.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 通用评论请求体. <br>
 */
public final class CommentRequest extends BasePojo {
    public Long commentId;
    public String content = "";

    public CommentRequest(@JsonProperty("commentId") Long commentId) throws IllegalAccessException, JsonException {
        this.commentId = commentId;
        checkMissing();
    }
}
