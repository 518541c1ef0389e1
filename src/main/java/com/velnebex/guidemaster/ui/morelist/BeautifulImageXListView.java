/*
 * Adds a pull-down refresh header and a pull-up load-more footer to a multi-column list.
 * onTouchEvent turns finger movement at the top or bottom of the list into header height or footer
 * bottom margin. On release it may call XListViewListener.onRefresh or onLoadMore, then starts a
 * Scroller animation back, which computeScroll applies to the view named by scrollTarget. The view
 * registers itself as its superclass's scroll listener, records the item total and forwards events
 * to the listener given through setOnScrollListener. Callers end a cycle with stopRefresh or
 * stopLoadMore, and until then the refreshing or footerLoading flag blocks a repeat request.
 */
package com.velnebex.guidemaster.ui.morelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.ui.widget.MultiColumnListView;
import com.velnebex.guidemaster.ui.widget.PLAabsListView;

public class BeautifulImageXListView extends MultiColumnListView implements
        PLAabsListView.OnScrollListener {


    /**
     * Values for scrollTarget, naming which view computeScroll animates.
     */
    private final static int SCROLLBACK_HEADER = 0;
    private final static int SCROLLBACK_FOOTER = 1;

    /**
     * Finger movement is divided by this before it changes the header height or footer margin, so
     * a 90 pixel drag moves them by 50.
     */
    private final static float OFFSET_RADIO = 1.8f;
    private final static int SCROLL_DURATION = 400; // scroll back duration
    private final static int PULL_LOAD_MORE_DELTA = 50; // footer pull distance that triggers loading more

    /**
     * -1 means no position is recorded. It is set after each release so that the next event seeds
     * it.
     */
    private float lastY = -1; // save event y
    private Scroller scroller; // used for scroll back
    /**
     * Set through the overridden setOnScrollListener. The superclass's listener is this view,
     * which forwards each event here.
     */
    private PLAabsListView.OnScrollListener scrollListener; // user's scroll listener

    private BeautifulImageXListView.XListViewListener refreshListener;

    // -- header view
    private XListViewHeader headerView;
    // header view content, hidden when pull refresh is disabled.
    private LinearLayout headerContent;
    /**
     * Resting height of the open header, read from a dimension resource. Pulling past it arms a
     * refresh, and a refreshing header settles back to it.
     */
    private int headerHeight; // header view's height
    /**
     * True from the start of a refresh until stopRefresh. It blocks another onRefresh and keeps
     * updateHeaderHeight from changing the header state.
     */
    private boolean refreshing = false; // is refreshing.
    private boolean pullRefreshEnabled = true; // 是否开启下拉刷新功能

    // -- footer view
    private XListViewFooter footerView;
    private boolean pullLoadEnabled; // 是否开启上拉刷新更多功能加载功能到列表底部
    /**
     * True from the start of a load until stopLoadMore, and it blocks another onLoadMore from a
     * release.
     */
    private boolean footerLoading; // is footer loading.
    /**
     * Keeps setAdapter from adding the footer a second time.
     */
    private boolean footerAdded = false; // whether the footer view has been added

    /**
     * Total from the latest onScroll call. The touch handler treats a last visible position of
     * itemCount - 1 as the bottom of the list.
     */
    private int itemCount;

    private ListAdapter adapter;

    // 滚动状态
    private int scrollTarget;

    public BeautifulImageXListView(Context context) {
        super(context);
        init(context);
    }

    public BeautifulImageXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BeautifulImageXListView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }



    /**
     * enable or disable pull down refresh feature.
     *
     * @param enable
     */
    public void setPullRefreshEnable(boolean enable, boolean adjustParams) {
        // Enabling shows the header in state 2 and sets refreshing, so a pull will not call
        // onRefresh until stopRefresh. With adjustParams the header also grows by headerHeight
        // through updateHeaderHeight, for example from 0 to fully open.
        pullRefreshEnabled = enable;
        if (!pullRefreshEnabled) { // disable, hide the content
            headerContent.setVisibility(View.INVISIBLE);
        } else {
            headerContent.setVisibility(View.VISIBLE);
            headerView.setState(2);
            refreshing = true;
            if (adjustParams) {
                updateHeaderHeight(headerHeight);
            }
        }
    }

    /**
     * enable or disable pull down refresh feature.
     *
     * @param enable
     */
    public void setPullRefreshEnable(boolean enable) {
        setPullRefreshEnable(enable, true);
    }

    /**
     * enable or disable pull up load more feature.
     *
     * @param enable
     */
    public void setPullLoadEnable(boolean enable) {
        // Enabling also lets a tap on the footer call startLoadMore.
        pullLoadEnabled = enable;
        if (!pullLoadEnabled) {
            footerView.hide();
            footerView.setOnClickListener(null);
        } else {
            footerView.show();
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }


    /**
     * Adds delta to the current visible height rather than setting it, so callers pass a change.
     * While refresh is enabled and idle, the state is 1 above headerHeight and 0 at or below it.
     */
    private void updateHeaderHeight(float delta) {
        headerView.setVisitableHeight((int) delta
                + headerView.getVisitableHeight());
        if (pullRefreshEnabled && !refreshing) { // 未处于刷新状态，更新箭头
            if (headerView.getVisitableHeight() > headerHeight) {
                headerView.setState(1);
            } else {
                headerView.setState(0);
            }
        }
        setSelection(0); // scroll to top each time
    }

    /**
     * The header is added here, and the footer only with the first setAdapter.
     * super.setOnScrollListener registers this view, since the overridden setOnScrollListener only
     * stores the caller's listener.
     */
    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        super.setOnScrollListener(this);

        // init header view
        headerView = new XListViewHeader(context);
        headerContent = (LinearLayout) headerView
                .findViewById(R.id.xlistview_header_content);
        addHeaderView(headerView);


        // init footer view
        footerView = new XListViewFooter(context);
        headerHeight = getResources().getDimensionPixelOffset(R.dimen.xlist_header_height);

        setOverScrollMode(OVER_SCROLL_NEVER);

        //cancel  fade Edge from scrollview
        setVerticalFadingEdgeEnabled(false);
        setFadingEdgeLength(0);
        setSelector(android.R.color.transparent);

    }

    /**
     * Opens the header in the refreshing state and asks the listener to refresh, as a pull would.
     */
    public void startRefresh() {
        // Sets the height at once with no Scroller animation, and notifies the listener even if a
        // refresh is already running.
        headerView.setVisitableHeight(headerHeight);
        headerView.setState(2);
        refreshing = true;
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public boolean isLoadingMore() {
        return footerLoading;
    }

    public void stopRefresh() {
        // Does nothing unless a refresh is running. Otherwise the header animates from its current
        // height to 0 over SCROLL_DURATION, and invalidate leads to computeScroll calls.
        if (refreshing) {
            refreshing = false;
            headerView.setState(0);
            scrollTarget = SCROLLBACK_HEADER;
            scroller.startScroll(0, headerView.getVisitableHeight(), 0,
                    -headerView.getVisitableHeight(), SCROLL_DURATION);
            invalidate();
        }
    }

    public void stopLoadMore() {
        // Only the footer state is reset here. The footer's bottom margin is returned to 0 by the
        // release branch of onTouchEvent.
        if (footerLoading) {
            footerLoading = false;
            footerView.setState(0);
        }
    }

    public final void startLoadMore() {
        // Calls onLoadMore without checking footerLoading, unlike the release path in
        // onTouchEvent.
        footerView.setState(2);
        if (refreshListener != null) {
            refreshListener.onLoadMore();
        }
        footerLoading = true;
    }

    @Override
    public final void onScrollStateChanged(PLAabsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }

    }

    @Override
    public final void onScroll(PLAabsListView view, int firstVisibleItem,
                                int visibleItemCount, int totalItemCount) {
        // Kept for the bottom-of-list check in onTouchEvent.
        itemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem,
                    visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is true while the animation runs. Each frame sets the header height
        // or footer margin to the current Y and posts another invalidate, so the loop ends when
        // the Scroller finishes.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == SCROLLBACK_HEADER) {
                headerView.setVisitableHeight(scroller.getCurrY());
            } else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            if (scrollListener instanceof BeautifulImageXListView.BeautifulScrollListener) {
                PLAabsListView.OnScrollListener listener = scrollListener;
            }
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds lastY when the first event after a reset is not ACTION_DOWN, so that event's delta
        // is 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down, which grows the header and shrinks the
                // footer margin.
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (getFirstVisiblePosition() == 0
                        && (headerView.getVisitableHeight() > 0 || deltaY > 0)) {
                    // the first item is showing, header has shown or pull down.
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                    if (scrollListener instanceof BeautifulImageXListView.BeautifulScrollListener) {
                        PLAabsListView.OnScrollListener listener = scrollListener;
                    }
                } else if (getLastVisiblePosition() == itemCount - 1
                        && (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                    // last item, already pulled up or want to pull up.
                    int height = (int) (-deltaY / OFFSET_RADIO) + footerView.getBottomMargin();
                    // Example: a finger moving up 90 pixels gives deltaY -90 and adds 50 to the
                    // margin. Past PULL_LOAD_MORE_DELTA the footer shows state 1, which a release
                    // turns into loading.
                    if (pullLoadEnabled && !footerLoading) {
                        if (height > PULL_LOAD_MORE_DELTA) { // height enough to invoke load more.
                            footerView.setState(1);
                        } else {
                            footerView.setState(0);
                        }
                    }
                    footerView.setBottomMargin(height);
                }
                break;
            default:
                // Any action other than down or move, such as up or cancel, counts as a release.
                lastY = -1; // reset
                if (getFirstVisiblePosition() == 0) {
                    // invoke refresh
                    if (pullRefreshEnabled && !refreshing
                            && headerView.getVisitableHeight() > headerHeight) {
                        headerView.setState(2);
                        refreshing = true;
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    }

                    // invoke restore header
                    int scrollX = 0, finalY = 0, duration = 0;
                    finalY = 0;
                    int h = headerView.getVisitableHeight();
                    // Example with headerHeight 60: releasing at 80 while idle starts a refresh
                    // and settles the header to 60, and releasing at 40 while idle animates it to
                    // 0. While refreshing at or below 60, the header stays where it is.
                    if (h != 0 && (!refreshing || h > headerHeight)) {
                        if (refreshing && h > headerHeight) {
                            finalY = headerHeight;
                        }

                        scrollTarget = SCROLLBACK_HEADER;
                        duration = SCROLL_DURATION;
                        scroller.startScroll(scrollX, h, scrollX,
                                finalY - h, duration);
                        invalidate();
                    }
                }
                // Releasing with the footer pulled past PULL_LOAD_MORE_DELTA starts loading, and
                // then the margin animates back to 0 even while loading continues.
                if (getLastVisiblePosition() == itemCount - 1) {
                    // invoke load more.
                    if (pullLoadEnabled && !footerLoading
                            && footerView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        footerView.setState(2);
                        footerLoading = true;
                        if (refreshListener != null) {
                            refreshListener.onLoadMore();
                        }
                    }

                    // invoke restore footer
                    int scrollX = 0, finalY = 0, duration = 0;
                    int h = footerView.getBottomMargin();
                    if (h > 0) {
                        finalY = 0;
                        scrollTarget = SCROLLBACK_FOOTER;
                        duration = SCROLL_DURATION;
                        scroller.startScroll(scrollX, h, scrollX,
                                finalY - h, duration);
                        invalidate();
                    }
                }
                break;
        }
        boolean b = true;
        try {
            b = super.onTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // the superclass may throw here; the event is treated as handled
        }

        return b;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        super.setAdapter(adapter);
    }

    /**
     * 设置响应刷新或者加载更多的接口回调
     *
     * @param l
     */
    public void setXListViewListener(
            BeautifulImageXListView.XListViewListener l) {
        refreshListener = l;
    }

    @Override
    public void setOnScrollListener(PLAabsListView.OnScrollListener l) {
        // Stores the caller's listener without passing it to the superclass, whose listener stays
        // this view.
        scrollListener = l;
    }

    public interface BeautifulScrollListener extends PLAabsListView.OnScrollListener {
    }

    /**
     * onRefresh is called when the header is released past headerHeight or startRefresh runs.
     * onLoadMore is called when the footer is released past PULL_LOAD_MORE_DELTA or startLoadMore
     * runs.
     */
    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
