/*
 * Routes WebView page events into BaseWebView and WebBridge: titles are stored on the view, the
 * bridge script is injected once loading passes 25 percent, prompts are answered by WebBridge, and
 * alerts and console output are consumed without display.
 */
package com.velnebex.guidemaster.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import com.velnebex.guidemaster.webview.bridge.WebBridge;

public final class GuideChromeClient extends WebChromeClient {
    private static GuideChromeClient instance;
    
    /**
     * Creates one shared client on the first call; every later call returns that same object.
     */
    public static GuideChromeClient getInstance() {
        if (instance == null) {
            instance = new GuideChromeClient();
        }
        return instance;
    }
    
    @Override
    public final void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        ((BaseWebView) view).setPageTitle(title);
    }
    
    @Override
    public final void onProgressChanged(final WebView wv, int newProgress) {
        BaseWebView view = (BaseWebView) wv;
        // inject the JS interface once the page is far enough loaded
        if (newProgress > 25 && !view.isInjectedJS()) {
            view.injectJs(WebBridge.JS_INTERFACE);
            view.setIsInjectedJS(true);
        }
        
        super.onProgressChanged(wv, newProgress);
    }
    
    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        result.confirm(); // dismiss the alert without showing it
        return true;
    }
    
    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
        JsPromptResult result) {
        
        // Returning true tells WebView the prompt is handled, so no dialog appears and the script
        // receives the bridge's answer instead.
        result.confirm(WebBridge.handlePrompt(view, message)); // answer the prompt through the JS bridge
        return true;
    }
    
    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // console messages are swallowed
        return true;
    }
    
}
