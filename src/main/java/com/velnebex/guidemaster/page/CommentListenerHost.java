package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.webview.bridge.JsCallback;

/**
 * 评论事件的JS监听接口
 */
public interface CommentListenerHost {

    /**
     * 设置评论成功的JS监听器
     */
    void setOnCommentSuccessListener(JsCallback callback);

    /**
     * 通知评论状态发生变化
     */
    void notifyComment(int type, long id, int status);
}
