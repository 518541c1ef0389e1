/*
 * Lets the host decide whether a web view follows a link.
 */
package com.velnebex.guidemaster.webview;

/**
 * Told of a link the page navigates to; returning true keeps the web view from loading it.
 */
public interface LinkClickListener {
    boolean onLinkClick(String url);
}
