/*
 * Declares the comment actions a page exposes to its web view, each reporting back through a
 * JsCallback. It inherits notifyResult from ResultCallback for delivering the outcome of a post.
 */
package com.velnebex.guidemaster.page.section;

import com.velnebex.guidemaster.webview.bridge.JsCallback;

public interface CommentActions extends ResultCallback {
    void loadComments(String id, long topicId, long commentId, JsCallback callback);

    void postComment(int type, long topicId, long parentId, long replyId, int score, String commentText, JsCallback callback);

    void voteComment(long commentId, int vote, String topicId, JsCallback callback);

    void postReply(final long topicId, final long parentId, long replyId, int score, String content, JsCallback callback);

    void setCommentCount(final int count);

    void setOnCommentSuccessListener(JsCallback callback);

    void setBottomVoteInfo(final int count, final int type, int browserIndex);
}
