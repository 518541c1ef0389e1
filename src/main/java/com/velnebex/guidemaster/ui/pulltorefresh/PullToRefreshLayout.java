/*
 * Works through the usual intercept pattern: onInterceptTouchEvent watches a gesture that began on
 * a pullable view and, once it has moved down past the touch slop, returns true so the child loses
 * the rest of the events. onTouchEvent then measures the pull from the same start point and calls
 * the listener once. pulledView, initialY and pulling are shared by both methods and cleared when
 * a gesture ends or a refresh starts.
 */
package com.velnebex.guidemaster.ui.pulltorefresh;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;

/**
 * Frame that turns a downward pull on one of its refreshable views into a refresh. The pull
 * starts only while that view is scrolled to its top, and refreshes once the finger has travelled
 * the options' share of this layout's height. While refreshing, a progress bar shows along the top
 * until setRefreshing(false). A disabled layout ignores pulls.
 */
public class PullToRefreshLayout extends FrameLayout {
    /**
     * Pixels a finger must travel down before the gesture counts as a pull.
     */
    private final int touchSlop;
    private RefreshOptions options;
    private View[] refreshableViews = new View[0];
    private PullRefreshListener listener;
    private ProgressBar headerBar;
    private boolean refreshing;

    private View pulledView;
    private float initialY;
    private boolean pulling;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Reached through PullRefreshBuilder.setup; options must not be null.
     */
    final void setup(Activity activity, RefreshOptions options, View[] views,
                     PullRefreshListener listener) {
        this.options = options;
        this.refreshableViews = views;
        this.listener = listener;
        // The bar is created once; later setups neither add another nor remove it.
        if (options.showHeader && headerBar == null) {
            headerBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            headerBar.setIndeterminate(true);
            // 4 dp tall, pinned to the top edge.
            int height = (int) (4 * getResources().getDisplayMetrics().density);
            addView(headerBar, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP));
            headerBar.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // Does not call the listener; the caller ends a refresh by passing false.
        this.refreshing = refreshing;
        if (headerBar != null) {
            headerBar.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || listener == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                pulling = false;
                pulledView = findPullableView(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward travel counts, so upward scrolls stay with the child.
                if (pulledView != null && ev.getY() - initialY > touchSlop) {
                    pulling = true;
                }
                break;
            default:
                pulling = false;
                pulledView = null;
                break;
        }
        // Once true, the framework cancels the child's gesture and sends the remaining events to
        // onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || listener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch: keep the gesture if it began on a pullable view.
                return pulledView != null;
            case MotionEvent.ACTION_MOVE:
                if (pulledView == null) {
                    return false;
                }
                float dy = ev.getY() - initialY;
                if (dy > touchSlop) {
                    pulling = true;
                }
                // With height 800 and scrollDistance 0.5, the finger must be more than 400 px
                // below its start.
                if (pulling && dy > getHeight() * options.scrollDistance) {
                    View view = pulledView;
                    // Cleared before the listener runs; later events of this gesture see
                    // refreshing and go to super.
                    pulling = false;
                    pulledView = null;
                    setRefreshing(true);
                    listener.onRefreshStarted(view);
                }
                return true;
            default:
                // Consumes the end of a gesture only if it was a pull.
                boolean handled = pulling;
                pulling = false;
                pulledView = null;
                return handled;
        }
    }

    /**
     * The refreshable view under the touch that is scrolled to its top, or null.
     */
    private View findPullableView(MotionEvent ev) {
        Rect rect = new Rect();
        for (View view : refreshableViews) {
            // The first match in array order wins; canScrollVertically(-1) false means the view is
            // at its top.
            if (view != null && view.isShown() && view.getGlobalVisibleRect(rect)
                    && rect.contains((int) ev.getRawX(), (int) ev.getRawY())
                    && !view.canScrollVertically(-1)) {
                return view;
            }
        }
        return null;
    }
}
