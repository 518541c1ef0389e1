/*
 * Wraps WebView and keeps its page state in fields. currentUrl, the loading flag and the
 * injectedJS flag are set both by loadUri and by the client's page-start callback; the finish and
 * stop paths clear the loading flag. A WebViewClient made in the constructor routes link clicks to
 * the link listener and reports each page's start and finish to the two load listeners. It also
 * turns any load error into the error frame found in the parent view. Scripts go through loadJs,
 * which always posts to a handler, and onScrollChanged feeds both the vertical scroll callback and
 * an edge-triggered bottom callback.
 */
package com.velnebex.guidemaster.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.ParamResolver;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.webview.bridge.JsCallback;

import java.util.HashMap;

/**
 * The web view of every browser layer. A page is loaded by its UriBuilder key, whose parameters
 * come from the values set with setArgValues, else from the hosting Activity (BaseActivity.resolve
 * reads its intent extras). The page talks back through prompt(), see GuideChromeClient.
 */
public class BaseWebView extends WebView implements VerticalScrollSource {
    /**
     * Used for scripts only while no host handler has been set.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler handler;
    private View parentView;
    private HashMap<String, String> argValues;
    private String currentUrl;
    private String pageTitle;
    private boolean loading;
    /**
     * Reset to false by every page start and by loadUri; it stays false until a caller marks the
     * bridge injected with setIsInjectedJS.
     */
    private boolean injectedJS;

    private PageLoadListener loadEndListener;
    private ProgressListener startLoadListener;
    private LinkClickListener linkClickListener;
    private ScrollCallback scrollCallback;

    private int scrollBottomOffset;
    private JsCallback scrollBottomCallback;
    /**
     * Whether the last scroll ended inside the bottom zone; this lets the bottom callback fire
     * only once per arrival.
     */
    private boolean atBottom;

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(GuideChromeClient.getInstance());
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True only when the listener takes the link; otherwise the web view loads the
                // link itself.
                return linkClickListener != null && linkClickListener.onLinkClick(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // script runs (loadJs) are not pages
                if (url.startsWith("javascript:")) {
                    return;
                }
                loading = true;
                // a new page needs the bridge again
                injectedJS = false;
                currentUrl = url;
                if (startLoadListener != null) {
                    // The start listener hears each real page begin through onProgressComplete.
                    startLoadListener.onProgressComplete();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.startsWith("javascript:")) {
                    return;
                }
                loading = false;
                if (loadEndListener != null) {
                    loadEndListener.onLoadComplete();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Passing 0 keeps whatever image the error button already has.
                showErrorPage(0);
            }
        });
    }

    /**
     * isFree: the first argument is a whole URL; otherwise it is a key of uri_export_list.
     */
    public void loadUri(String uri, boolean isFree) {
        // A value from setArgValues comes first, then the hosting context if it is a
        // ParamResolver, and otherwise an empty string.
        String url = isFree ? uri : UriBuilder.buildUri(getContext(), uri, new ParamResolver() {
            @Override
            public String resolve(String key) {
                // Tests containsKey rather than null, so a key mapped to null in argValues gives
                // null instead of falling through to the context.
                if (argValues != null && argValues.containsKey(key)) {
                    return argValues.get(key);
                }
                return getContext() instanceof ParamResolver ? ((ParamResolver) getContext()).resolve(key) : "";
            }
        });
        // A null URL from UriBuilder loads nothing and leaves the current state unchanged.
        if (url == null) {
            return;
        }
        // State is set before loadUrl so that isLoading and getCurrentUrl are right at once;
        // onPageStarted sets them again when the page begins.
        currentUrl = url;
        loading = true;
        injectedJS = false;
        // A new load hides any earlier error frame.
        hideErrorPage();
        loadUrl(url);
    }

    public void stopPageLoad() {
        stopLoading();
        // The flag is cleared here directly, without waiting for a client callback.
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setIsLoading(boolean isLoading) {
        loading = isLoading;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /** The layout holding this view and its error page (error_frame, error_button). */
    public void setParentView(View parent) {
        parentView = parent;
    }

    /** The host's handler: javascript calls are posted on it. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setLoadEndListener(PageLoadListener listener) {
        loadEndListener = listener;
    }

    public void setStartLoadListener(ProgressListener listener) {
        startLoadListener = listener;
    }

    public void setLinkClickListener(LinkClickListener listener) {
        linkClickListener = listener;
    }

    public void setArgValues(HashMap<String, String> args) {
        argValues = args;
    }

    public void setIsLoadWithAccessLocal(boolean isAccessLocal) {
        getSettings().setAllowFileAccess(isAccessLocal);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String title) {
        pageTitle = title;
    }

    /**
     * Shows the error frame over the page; resId, when not 0, is the image of its button. A tap on
     * the button reloads the page.
     */
    public void showErrorPage(int resId) {
        // Nothing is shown if there is no parent view or no error_frame inside it.
        View frame = parentView == null ? null : parentView.findViewById(R.id.error_frame);
        if (frame == null) {
            return;
        }
        View button = frame.findViewById(R.id.error_button);
        if (button != null) {
            if (resId != 0 && button instanceof ImageView) {
                ((ImageView) button).setImageResource(resId);
            }
            // Set again on every call, replacing the earlier listener; reload() loads the current
            // page again.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideErrorPage();
                    reload();
                }
            });
        }
        frame.setVisibility(VISIBLE);
    }

    public void hideErrorPage() {
        View frame = parentView == null ? null : parentView.findViewById(R.id.error_frame);
        if (frame != null) {
            frame.setVisibility(GONE);
        }
    }

    @Override
    public void setOnVerticalScrolledListener(ScrollCallback listener) {
        scrollCallback = listener;
    }

    /** The page can be dragged when its content is taller than the view. */
    public boolean isDragScrollEnabled() {
        return hasVerticalScrollbar();
    }

    public boolean hasVerticalScrollbar() {
        // Here a scrollbar means only that the content is taller than the view; scrollbar
        // visibility settings are not consulted.
        return computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    /** The callback runs each time the page is scrolled to within offset pixels of its bottom. */
    public void setOnScrollBottomListener(int offset, JsCallback callback) {
        scrollBottomOffset = offset;
        scrollBottomCallback = callback;
        // Reset so that a newly set callback can fire on the next scroll that lands in the zone,
        // even if the page is already there.
        atBottom = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollCallback != null) {
            scrollCallback.onScrollChanged(l, t);
        }
        if (scrollBottomCallback != null) {
            // Measures the content left below the view. With a 3000 px range, an 800 px view and
            // an offset of 100, t = 2100 leaves 100 px, which counts as the bottom.
            boolean bottom = computeVerticalScrollRange() - (t + getHeight()) <= scrollBottomOffset;
            // Fires only on entering the zone; scrolling back out of it re-arms the callback.
            if (bottom && !atBottom) {
                scrollBottomCallback.callback();
            }
            atBottom = bottom;
        }
    }

    /** Touch events that the hosting page took over and hands on to this view. */
    public void forwardTouchEvent(MotionEvent event) {
        // Calls onTouchEvent directly, skipping dispatchTouchEvent and any touch listeners.
        onTouchEvent(event);
    }

    public boolean isInjectedJS() {
        return injectedJS;
    }

    public void setIsInjectedJS(boolean isInjected) {
        injectedJS = isInjected;
    }

    /** Runs a script in the page. */
    public void injectJs(String js) {
        loadJs("javascript:" + js);
    }

    /** Loads a javascript: url on the UI thread; callbacks may come from any thread. */
    public void loadJs(final String jsUrl) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                loadUrl(jsUrl);
            }
        };
        if (handler != null) {
            // Always posted, even on the UI thread, so the script runs after the current message
            // rather than inside it.
            handler.post(run);
        } else {
            mainHandler.post(run);
        }
    }

    /** True when an Activity hosts the view; false in the floating window. */
    public boolean isStandalone() {
        return getContext() instanceof Activity;
    }
}
