/*
 * Declares no members, so implementing it only tags a class as this type.
 */
package com.velnebex.guidemaster.webview;

public interface PageMarker {
}
