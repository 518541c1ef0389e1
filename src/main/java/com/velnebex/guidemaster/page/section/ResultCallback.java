/*
 * Declares one callback that hands a post's error number, comment id and next id to a JsCallback.
 */
package com.velnebex.guidemaster.page.section;

import com.velnebex.guidemaster.webview.bridge.JsCallback;

/**
 * notify the post-result.
 */
public interface ResultCallback {
    void notifyResult(final int errno, final long commentId, long nextId, final JsCallback callback);
}
