/*
 * Declares one no-argument callback, onProgressComplete, that implementers must provide.
 */
package com.velnebex.guidemaster.webview;

public interface ProgressListener {
    void onProgressComplete();
}
