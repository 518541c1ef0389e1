/*
 * Wraps a BaseWebView from the inflated layout and stores the address to load (initUri) and its
 * free-URL flag, so later loads, reloads and pull-to-refresh reuse that pair. Each constructor
 * records an optional message Handler, then initWebView wires up the web view and may start the
 * first load. When a page finishes, the load listener posts message 100 if a reload asked for it.
 * It also broadcasts local intents that signal init completion and stop the refresh indicator, and
 * clears history once if requested.
 */
package com.velnebex.guidemaster.webview;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;

import java.util.HashMap;

/**
 * 浏览器操作主类。
 * 1. 初始化Web容器组件。
 * 2. 维护Web容器组件生命周期及状态。
 *
 */
public class BrowserLayer extends BaseView implements VerticalScrollSource, PullRefreshListener {
    public BaseWebView webView;
    private String initUri;
    private boolean isFreeUrl;
    private boolean clearHistoryOnLoad;
    private boolean needsLoadMessage = false;
    private boolean isRebuildWhenRefresh;
    private Handler messageHandler;

    public BrowserLayer(Context context, String url) {
        super(context, R.layout.base_browser);
        initWebView(false, url, true);
    }

    public BrowserLayer(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.base_browser);
        // Reads the url from the first styleable attribute and the load-at-start flag from the
        // second, which defaults to true.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrowserLayer);
        String url = a.getString(0);
        boolean isLoad = a.getBoolean(1, true);
        initWebView(false, url, isLoad);
        a.recycle();
    }

    public BrowserLayer(Context context, boolean isFreeUrl, String url) {
        super(context, R.layout.base_browser);
        initWebView(isFreeUrl, url, true);
    }

    public BrowserLayer(Context context, String url, Handler mHandler) {
        super(context, R.layout.base_browser);
        // Must be set before initWebView, which hands messageHandler to the web view.
        messageHandler = mHandler;
        initWebView(false, url, true);
    }

    public BrowserLayer(Context context, String url, byte isLoadWeb) {
        super(context, R.layout.base_browser);
        // This variant treats the URL as free and defers loading until a load method is called.
        initWebView(true, url, false);
    }

    public BrowserLayer(Context context, String url, boolean isLoadWeb) {
        super(context, R.layout.base_browser);
        initWebView(false, url, isLoadWeb);
    }

    private void initWebView(boolean isFree, String url, boolean isLoadWeb) {
        initUri = url;
        isFreeUrl = isFree;
        webView = (BaseWebView) getContentView().findViewById(R.id.webview_content);
        webView.setTag("inner_webview_tab");
        webView.setParentView(getContentView());
        webView.setHandler(messageHandler);
        webView.setLoadEndListener(new PageLoadListener() {
            @Override
            public final void onLoadComplete() {
                // Message 100 goes out once per reloadWithMessage, because the flag is cleared
                // here; loadUrl, loadInitUri, refreshPage and a rebuilding refresh set it false
                // beforehand.
                if (messageHandler != null && needsLoadMessage) {
                    messageHandler.sendEmptyMessage(100);
                    needsLoadMessage = false;
                }

                // 更新主页用
                LocalBroadcastManager lManager = LocalBroadcastManager.getInstance(getContext());
                // Only a page loaded while initUri is "index" announces initialization. initUri is
                // read at completion time, so a setInitUri call in between changes the outcome.
                if (initUri.equals("index")) {
                    // 初始化完成事件
                    lManager.sendBroadcast(new Intent("local.INIT_COMPLETE_ACTION"));
                }

                // 设置停止刷新
                Intent intent = new Intent("local.SET_REFRESHING_ACTION");
                intent.putExtra("isRefresh", false);
                lManager.sendBroadcast(intent);

                // History is cleared after the new page has loaded, so the back stack starts at
                // that page; the flag works only once.
                if (clearHistoryOnLoad) {
                    webView.clearHistory();
                    clearHistoryOnLoad = false;
                }
            }
        });

        setFocusable(true);
        // 设置焦点 -- 子View优先获取焦点
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        requestFocus();
        // 第一次需要加载
        if (isLoadWeb) {
            webView.loadUri(initUri, isFreeUrl);
        }
    }

    /**
     * Replaces the stored address, so later refreshes and reloadUri go to this URL.
     */
    public final void loadUrl(String url, boolean isFree) {
        initUri = url;
        isFreeUrl = isFree;
        needsLoadMessage = false;
        webView.loadUri(initUri, isFreeUrl);
    }

    public final void loadInitUri() {
        needsLoadMessage = false;
        webView.loadUri(initUri, isFreeUrl);
    }

    public final void reloadWithMessage() {
        needsLoadMessage = true;
        webView.loadUri(initUri, isFreeUrl);
    }

    public final void refreshPage() {
        needsLoadMessage = false;
        // A refresh while a page is still loading is dropped rather than restarting the load.
        if (!webView.isLoading()) {
            webView.reload();
        }
    }

    public final void stopLoading() {
        webView.stopPageLoad();
    }

    public final void reloadUri() {
        // Unlike the other load methods, this leaves needsLoadMessage unchanged, so a pending
        // message 100 still fires.
        webView.loadUri(initUri, isFreeUrl);
    }

    @Override
    public void onRefreshStarted(View view) {
        if (!webView.isLoading()) {
            // Rebuild mode reloads initUri from scratch and resets isFreeUrl to false for this and
            // all later loads; otherwise the current page is reloaded. Nothing happens while a
            // page is loading.
            if (isRebuildWhenRefresh) {
                isFreeUrl = false;
                needsLoadMessage = false;
                webView.loadUri(initUri, isFreeUrl);
            } else {
                webView.reload();
            }
        }
    }

    @Override
    public void setOnVerticalScrolledListener(ScrollCallback scrollCallback) {
        webView.setOnVerticalScrolledListener(scrollCallback);
    }

    public void setArgValues(HashMap<String, String> args) {
        webView.setArgValues(args);
    }

    public void setClearHistory(boolean isClearHistory) {
        clearHistoryOnLoad = isClearHistory;
    }


    /**
     * These setters only change stored state; the new values take effect on the next loadInitUri,
     * reloadUri, reloadWithMessage or rebuilding refresh.
     */
    public void setInitUri(String url) {
        initUri = url;
    }

    public void setIsFreeUrl(boolean isFreeUrl) {
        this.isFreeUrl = isFreeUrl;
    }

    public void setIsLoadWithAccessLocal(boolean isAccessLocal) {
        webView.setIsLoadWithAccessLocal(isAccessLocal);
    }

    public void setIsRebuildWhenRefresh(boolean isRebuild) {
        isRebuildWhenRefresh = isRebuild;
    }

    public void setLinkClickListener(LinkClickListener listener) {
        webView.setLinkClickListener(listener);
    }

    public void setLoading(boolean isLoading) {
        webView.setIsLoading(isLoading);
    }

    public String getCurrentUrl() {
        return webView.getCurrentUrl();
    }
}
