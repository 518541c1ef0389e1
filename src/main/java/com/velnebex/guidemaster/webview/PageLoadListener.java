/*
 * Declares one no-argument callback, onLoadComplete, that implementers must provide.
 */
package com.velnebex.guidemaster.webview;

public interface PageLoadListener {
    void onLoadComplete();
}
