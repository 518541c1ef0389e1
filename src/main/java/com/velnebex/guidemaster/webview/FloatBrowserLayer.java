/*
 * Hosts one inflated web page layout as the only row of a pull-to-refresh list, so pulling the
 * list down reloads the page. The constructor reads the url and a load-on-create flag from layout
 * attributes. It connects the web view's start and end callbacks to the list's refresh state and
 * installs a one-row adapter that returns the browser layout. A refresh either reloads the page
 * now shown or loads the stored url again, depending on rebuildWhenRefresh. Touch interception
 * gives a downward pull to the list and, when the web view allows drag scrolling, scrolls the web
 * view directly on later drags.
 */
package com.velnebex.guidemaster.webview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.ui.morelist.XListView;

import java.util.HashMap;

/**
 * 用于展示网页内容的浮层
 */
public class FloatBrowserLayer extends XListView {

    /*** 用于展示WEB页面的浮层 */
    private RelativeLayout browserLayout;

    /*** 用于展示网页内容的WebView */
    public BaseWebView webView;

    /*** 展示数据汇集适配器 */
    private BrowserLayerAdapter adapter;

    /*** 进行WebView操作的上下文 */
    private Context context;

    /*** 页面地址 */
    private String url;

    /*** 加载页面时传给WebView的标记 */
    private boolean reloadFlag;

    /** 是否刷新时重新载入页面 */
    private boolean rebuildWhenRefresh;

    /** 是否清空浏览历史 */
    private boolean clearHistory;

    /** 是否拦截拖动手势 */
    private boolean interceptingDrag = false;

    /** 是否开始拖动手势操作 */
    private boolean firstDragMove = true;

    /**
     * Raw Y where the last forwarded drag step ended; the next scroll is anchor minus current Y,
     * so a finger moving up from 300 to 288 scrolls the page down by 12 pixels.
     */
    private float dragAnchorY = 0;

    public FloatBrowserLayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.BrowserLayer);
        // Index 0 of the BrowserLayer attributes is the url and index 1 the load-on-create flag,
        // which defaults to true when the layout does not set it.
        String mUrl = typedArray.getString(0);
        boolean mLoadOnCreate = typedArray.getBoolean(1, true);

        this.context = context;
        this.url = mUrl;
        this.reloadFlag = false;

        browserLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.base_browser, null);
        // Tags the list itself with the same string that HeaderBrowserLayer uses to find browser
        // views through findViewWithTag.
        setTag("inner_browser_tag");

        webView = (BaseWebView) browserLayout
                .findViewById(R.id.webview_content);
        webView.setParentView(browserLayout);

        // 页面开始加载时，设置下拉刷新状态
        webView.setStartLoadListener(new ProgressListener() {
            @Override
            public void onProgressComplete() {
                // Re-enables pull refresh as soon as a page starts loading.
                setPullRefreshEnable(true, true);
            }
        });

        // 设置页面加载完毕监听器，加载完毕后结束刷新
        webView.setLoadEndListener(new PageLoadListener() {
            @Override
            public void onLoadComplete() {
                // Ends the refresh spinner once the page finishes. History is cleared only after
                // the load completes, so the new page becomes the first entry, and the flag is
                // reset so that later loads keep their history.
                stopRefresh();
                if (clearHistory) {
                    webView.clearHistory();
                    clearHistory = false;
                }
            }
        });

        this.setFocusable(true);
        // FOCUS_AFTER_DESCENDANTS lets the web view inside the row take focus before the list
        // does, so it receives key input.
        this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        this.requestFocus();
        setPullRefreshEnable(true);
        // Only pull-down refresh is used; with a single row there is nothing to page, so load-more
        // stays off.
        setPullLoadEnable(false);
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setXListViewListener(new XListViewListener() {
            @Override
            public void onRefresh() {
                // 如果还在加载，不能刷新页面
                if (webView.isLoading()) {
                    return;
                }

                // With rebuildWhenRefresh set, the stored url is loaded again, replacing any page
                // the user navigated to; otherwise the page now shown is reloaded.
                if (rebuildWhenRefresh) {
                    loadUrl();
                } else {
                    // 重载当前页面
                    webView.reload();
                }
            }

            @Override
            public void onLoadMore() {
                // nothing to do here
            }
        });
        adapter = new BrowserLayerAdapter();
        setAdapter(adapter);
        // Without load-on-create the page stays empty until loadUrl or reloadUrl is called.
        if (mLoadOnCreate) {
            webView.loadUri(url, reloadFlag);
        }
        typedArray.recycle();
    }

    /**
     * 加载页面地址
     */
    public final void loadUrl() {
        webView.loadUri(url, reloadFlag);
    }

    /**
     * reload the current page unless it is still loading
     */
    public final void reloadPage() {
        // 如果还在加载，不能刷新页面
        if (webView.isLoading()) {
            return;
        }
        // 重载当前页面
        webView.reload();
    }

    /**
     * load the page url again
     */
    public final void reloadUrl() {
        // Loads the stored url, not the page currently shown, which is what sets it apart from
        // reloadPage.
        webView.loadUri(url, reloadFlag);
    }

    /*
     * 浏览浮层的数据适配器
     */
    final class BrowserLayerAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            // Exactly one row, which is the whole browser layout.
            return 1;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            // 如果convertView不为空，重用它，否则，使用浮层
            View v = convertView == null ? browserLayout : convertView;
            v.setClickable(true);
            // The row height equals the list's measured height, so the page fills the visible list
            // area.
            v.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT, parent
                            .getMeasuredHeight()));
            return v;
        }
    }

    /**
     *
     * @return true：可以继续后退， false：不能继续后退
     */
    public final boolean canGoBack() {
        return webView.canGoBack();
    }

    /**
     * go back
     */
    public final void goBack() {
        webView.goBack();
        // Resets the injected-script flag so that the web view treats the page it returned to as
        // not yet injected.
        webView.setIsInjectedJS(false);
    }

    private float lastTouchY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns true only for a downward pull while the web view is at its top, which hands the
        // gesture to the list for pull-to-refresh.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float y = event.getRawY();
                float yOffset = y - lastTouchY;
                lastTouchY = y;

                // Example: the finger moves from raw Y 300 to 310, so yOffset is 10, which is more
                // than 5; if the page's scrollY is 0, the list takes the gesture.
                boolean isPulling = yOffset > 5
                        && this.webView.getScrollY() <= 0;

                // WebView可拖动滚动时，处理拖动手势
                if (webView.isDragScrollEnabled()) {
                    // An upward move while the content is over the page starts interception, and
                    // the list scrolls through its own onTouchEvent.
                    if (yOffset < 0 && isContentOverPage()) {
                        interceptingDrag = true;
                        dragAnchorY = y;
                        this.onTouchEvent(event);
                    } else if (interceptingDrag && !isContentOverPage()) {
                        if (firstDragMove) {
                            dragAnchorY = y;
                        }
                        firstDragMove = false;

                        int scrollYOffset = (int) (dragAnchorY - y);
                        this.webView.scrollBy(0, scrollYOffset);
                        dragAnchorY = y;
                    }
                }

                return isPulling;
            default:
                // Up, cancel and any other action end the drag, so the next gesture starts with a
                // fresh anchor.
                interceptingDrag = false;
                firstDragMove = true;
                break;
        }

        // Reached only from the default branch; -1 marks that there is no previous touch until the
        // next down event.
        lastTouchY = -1;
        return false;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
            int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.setSelectionAfterHeaderView();
    }

    /**
     * set arguments of the web view
     *
     * @param argValues
     *            Key-Value pairs passed to the web view
     */
    public void setArgValues(HashMap<String, String> argValues) {
        webView.setArgValues(argValues);
    }

    /**
     * set isClearHistory
     *
     * @param isClearHistory
     *            is clear history when the page is loaded or not
     */
    public void setClearHistory(boolean isClearHistory) {
        clearHistory = isClearHistory;
    }

    /**
     * set whether the web view loads with local access
     *
     * @param isLoadWithAccessLocal
     *            flag passed to the web view
     */
    public void setIsLoadWithAccessLocal(boolean isLoadWithAccessLocal) {
        webView.setIsLoadWithAccessLocal(isLoadWithAccessLocal);
    }

    /**
     * is rebuild page when refresh
     *
     * @param rebuildWhenRefresh
     *            if "TRUE", webView will reload the url when the page is
     *            refreshed. IF "FALSE", webView will only reload the current
     *            page when the page is refreshed.
     */
    public void setIsRebuildWhenRefresh(boolean rebuildWhenRefresh) {
        this.rebuildWhenRefresh = rebuildWhenRefresh;
    }

    /**
     * set linker
     *
     * @param linkClickListener
     *            linker when click element of html
     */
    public void setLinkClickListener(LinkClickListener linkClickListener) {
        webView.setLinkClickListener(linkClickListener);
    }

    /**
     * set isLoading
     *
     * @param isLoading
     */
    public void setLoading(boolean isLoading) {
        webView.setIsLoading(isLoading);
    }

}
