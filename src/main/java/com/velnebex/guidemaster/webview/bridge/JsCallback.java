/*
 * Holds one script callback id and answers it by loading a JavaScript call on the owning
 * BaseWebView; the status sent is 0 until markSuccess sets it to 1.
 */
package com.velnebex.guidemaster.webview.bridge;

import android.webkit.WebView;

import com.velnebex.guidemaster.webview.BaseWebView;

public class JsCallback {

    private int status;
    private BaseWebView webView;
    private int callbackId;

    public JsCallback(WebView webView, int callbackId) {
        this.callbackId = callbackId;
        this.webView = (BaseWebView) webView;
    }

    public final void markSuccess() {
        this.status = 1;
    }

    /**
     * Example: id 5, marked, callback(true, "a") loads javascript:HostApp.callback(5, 1
     * ,true,"a"); with no arguments it ends in "(5, 1 );". Non-strings, null included, go in
     * unquoted.
     */
    public final void callback(Object... arg) {
        StringBuilder params = new StringBuilder();
        for (Object obj : arg) {
            params.append(",");
            boolean  isQuote = obj instanceof String;
            if (isQuote) {
                params.append("\"");
            }
            String value = String.valueOf(obj);
            if (isQuote) {
                // keep the text inside its JS string literal
                value = value.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r");
            }
            params.append(value);
            if (isQuote) {
                params.append("\"");
            }
        }
        String callFormat = String.format("javascript:HostApp.callback(%d, %d %s);", this.callbackId, this.status,
                params.toString());
        webView.loadJs(callFormat);
    }

}
