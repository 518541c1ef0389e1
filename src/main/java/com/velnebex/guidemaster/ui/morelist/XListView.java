/*
 * onTouchEvent turns finger travel into header height and footer bottom margin, then on release
 * decides whether to refresh or load more and animates both back through the Scroller, which
 * computeScroll advances frame by frame. The list registers itself as its own scroll listener to
 * learn the total row count, to start loading when a fling reaches the footer, and to report
 * offsets to a callback; the caller's listener is kept apart and called after. The states 0, 1 and
 * 2 given to header and footer mean idle, ready and busy.
 */
package com.velnebex.guidemaster.ui.morelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;

/**
 * List with a pull-down refresh header and a load-more footer. Row 0 is the header, so adapter
 * item i sits at list position i + 1. Pulling the header past its full height and letting go
 * refreshes; tapping the footer, pulling it up, or scrolling it into view loads more.
 * stopRefresh and stopLoadMore end the two states.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Tell computeScroll whether the running Scroller animation drives the header height or the
     * footer margin.
     */
    private final static int SCROLLBACK_HEADER = 0;
    private final static int SCROLLBACK_FOOTER = 1;

    /**
     * Finger travel is divided by this, so a 90 px drag moves the header or footer by 50 px.
     */
    private final static float OFFSET_RADIO = 1.8f;
    /**
     * Milliseconds each scroll-back animation lasts.
     */
    private final static int SCROLL_DURATION = 400;
    /**
     * Footer margin in px a pull must exceed to load on release; at the 1.8 ratio that is more
     * than 90 px of finger travel.
     */
    private final static int PULL_LOAD_MORE_DELTA = 50;

    /**
     * -1 means no gesture is in progress.
     */
    private float lastY = -1;
    private Scroller scroller;
    private AbsListView.OnScrollListener scrollListener;
    private XListViewListener listViewListener;
    private PullRefreshListener refreshListener;
    private ScrollCallback verticalScrollCallback;
    /**
     * Last offset given to the vertical callback; it starts at 0, so the first report gives 0 as
     * the previous offset.
     */
    private int lastScrollOffset;

    private XListViewHeader headerView;
    private LinearLayout headerContent;
    /**
     * Full header height: pulling past it arms a refresh, and a refreshing header settles back to
     * it.
     */
    private int headerHeight;
    private boolean refreshing = false;
    private boolean pullRefreshEnabled = true;

    private XListViewFooter footerView;
    private boolean pullLoadEnabled;
    private boolean loadingMore;
    private boolean footerAdded = false;

    /**
     * totalItemCount from the last onScroll, counting header and footer rows, so itemCount - 1 is
     * the footer's position; it is 0 until the first onScroll.
     */
    private int itemCount;
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * One of the SCROLLBACK constants, set by scrollBack.
     */
    private int scrollTarget;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Through super: setOnScrollListener below only stores the caller's listener.
        super.setOnScrollListener(this);

        headerView = new XListViewHeader(context);
        headerContent = (LinearLayout) headerView.findViewById(R.id.xlistview_header_content);
        addHeaderView(headerView);
        headerHeight = getResources().getDimensionPixelOffset(R.dimen.xlist_header_height);

        // Added on the first setAdapter call.
        footerView = new XListViewFooter(context);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pullLoadEnabled) {
                    startLoadMore();
                }
            }
        });
        // The footer content starts collapsed until a caller enables loading.
        setPullLoadEnable(false);
    }

    /**
     * Enabling also opens the header in the refreshing state (the caller is already loading);
     * adjustParams false leaves its height as it is.
     */
    public void setPullRefreshEnable(boolean enable, boolean adjustParams) {
        pullRefreshEnabled = enable;
        if (!pullRefreshEnabled) {
            headerContent.setVisibility(View.INVISIBLE);
        } else {
            headerContent.setVisibility(View.VISIBLE);
            // State 2 shows the spinner and loading text.
            headerView.setState(2);
            refreshing = true;
            if (adjustParams) {
                headerView.setVisitableHeight(headerHeight);
            }
        }
    }

    public void setPullRefreshEnable(boolean enable) {
        setPullRefreshEnable(enable, true);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        if (pullLoadEnabled) {
            // A load still in progress keeps its spinner when the footer is shown again.
            footerView.setState(loadingMore ? 2 : 0);
            footerView.show();
        } else {
            footerView.hide();
        }
    }

    /**
     * Pixels the footer row takes at least, shown or hidden.
     */
    public void setFooterViewHeight(int height) {
        footerView.setMinimumHeight(height);
    }

    public void setFooterViewBackground(int colorRes) {
        footerView.setBackgroundResource(colorRes);
    }

    public void setXListViewListener(XListViewListener l) {
        listViewListener = l;
    }

    /**
     * Told, with this list, when a pull on the header starts a refresh.
     */
    public void setOnRefreshListener(PullRefreshListener l) {
        refreshListener = l;
    }

    /**
     * The callback gets the new and the previous vertical scroll offset.
     */
    public void setOnVerticalScrolledLister(ScrollCallback callback) {
        verticalScrollCallback = callback;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            headerView.setState(0);
            // Animates from the current height to closed; scrollBack does nothing if it is already
            // 0.
            scrollBack(SCROLLBACK_HEADER, headerView.getVisitableHeight(), 0);
        }
    }

    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            // Only the state changes; the footer margin is left to the touch release.
            footerView.setState(0);
        }
    }

    /**
     * Back to a plain list: nothing refreshing or loading, header closed, pull-to-refresh off.
     */
    public void reset() {
        stopRefresh();
        stopLoadMore();
        setPullRefreshEnable(false);
        headerView.setVisitableHeight(0);
    }

    /**
     * True while the header is pulled open, i.e. the rows sit lower than the top of the list.
     */
    protected boolean isContentOverPage() {
        return headerView.getVisitableHeight() > 0;
    }

    private void startRefresh() {
        refreshing = true;
        headerView.setState(2);
        if (listViewListener != null) {
            listViewListener.onRefresh();
        }
        if (refreshListener != null) {
            refreshListener.onRefreshStarted(this);
        }
    }

    /** As BeautifulImageXListView: the listener runs before loadingMore is set (AppListPage checks it). */
    private void startLoadMore() {
        footerView.setState(2);
        if (listViewListener != null) {
            listViewListener.onLoadMore();
        }
        loadingMore = true;
    }

    private void updateHeaderHeight(float delta) {
        // Shrinking below 0 is clamped by the header.
        headerView.setVisitableHeight((int) delta + headerView.getVisitableHeight());
        if (!refreshing) {
            // With headerHeight 60, a height of 70 shows "release" (1) and 55 shows "pull" (0); a
            // refreshing header keeps state 2.
            headerView.setState(headerView.getVisitableHeight() > headerHeight ? 1 : 0);
        }
        // Keeps the header row at the top so the list itself does not scroll while the header
        // grows.
        setSelection(0);
    }

    private void scrollBack(int target, int from, int to) {
        if (from != to) {
            scrollTarget = target;
            // Animates y from from to to; computeScroll applies getCurrY to the view chosen by
            // scrollTarget.
            scroller.startScroll(0, from, 0, to - from, SCROLL_DURATION);
            // The redraw calls computeScroll, which starts the animation steps.
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == SCROLLBACK_HEADER) {
                headerView.setVisitableHeight(scroller.getCurrY());
            } else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            // Asks for another frame until the Scroller reports it has finished.
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If no gesture start was recorded, this event becomes the start point, so its delta is 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down.
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header follows the finger only with the list at its top, and either already
                // open or moving down; moving up while open shrinks it.
                if (pullRefreshEnabled && getFirstVisiblePosition() == 0
                        && (headerView.getVisitableHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (pullLoadEnabled && getLastVisiblePosition() == itemCount - 1
                        && (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                    // A 36 px upward move gives deltaY -36, adding 20 px to the margin.
                    int height = (int) (-deltaY / OFFSET_RADIO) + footerView.getBottomMargin();
                    // While loading, the footer keeps state 2.
                    if (!loadingMore) {
                        footerView.setState(height > PULL_LOAD_MORE_DELTA ? 1 : 0);
                    }
                    footerView.setBottomMargin(height);
                }
                break;
            // Up, cancel and any other action end the gesture.
            default:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    int h = headerView.getVisitableHeight();
                    // With headerHeight 60, releasing at 80 starts a refresh; releasing at 50 does
                    // not.
                    if (pullRefreshEnabled && !refreshing && h > headerHeight) {
                        startRefresh();
                    }
                    // While refreshing the header settles at its full height, otherwise it closes.
                    if (refreshing) {
                        if (h > headerHeight) {
                            // A refreshing header pulled beyond full height shrinks back to it;
                            // one shorter than that keeps its height.
                            scrollBack(SCROLLBACK_HEADER, h, headerHeight);
                        }
                    } else {
                        scrollBack(SCROLLBACK_HEADER, h, 0);
                    }
                }
                // Only when the footer row is the last one visible.
                if (getLastVisiblePosition() == itemCount - 1) {
                    int h = footerView.getBottomMargin();
                    if (pullLoadEnabled && !loadingMore && h > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    // The footer margin always animates back to 0, whether or not a load started.
                    scrollBack(SCROLLBACK_FOOTER, h, 0);
                }
                break;
        }
        // The list still gets every event, so it scrolls and flings normally.
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added once, so replacing the adapter keeps a single footer.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Only stored; init registered this list with the superclass, and the stored listener is
        // called from the two callbacks below.
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Recorded so onScroll can tell a user or fling scroll from a layout pass, which is idle.
        this.scrollState = scrollState;
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Kept for onTouchEvent's footer-position checks.
        itemCount = totalItemCount;
        // A user scroll that brings the footer into view loads the next page.
        if (pullLoadEnabled && !loadingMore && !refreshing && scrollState != SCROLL_STATE_IDLE
                && footerAdded && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
        if (verticalScrollCallback != null) {
            // Reported only when the offset changed since the last report.
            int offset = computeVerticalScrollOffset();
            if (offset != lastScrollOffset) {
                verticalScrollCallback.onScrollChanged(offset, lastScrollOffset);
                lastScrollOffset = offset;
            }
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
