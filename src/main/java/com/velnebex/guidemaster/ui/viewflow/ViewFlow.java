/*
 * Lays every adapter page side by side, each the size of the flow, and moves between pages by
 * scrolling the flow itself, so the current page is the one whose left edge equals the scroll
 * position. onInterceptTouchEvent claims a horizontal move once it passes the touch slop.
 * onTouchEvent then drags the content, and on release it picks a page from the fling speed or
 * takes the nearest one. snapToScreen starts a Scroller animation, which computeScroll plays frame
 * by frame, and it updates currentScreen, the indicator and the listener at once. currentScreen is
 * shared by building, layout and touch handling, and is always clamped into the page range.
 */
package com.velnebex.guidemaster.ui.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * Horizontal pager over an adapter's views, one full-size page per item. A sideways swipe moves
 * to the neighbouring page (a fling or a drag past half a page), and each page change is reported
 * to the switch listener and shown on the flow indicator. The pages are rebuilt whenever the
 * adapter's data changes.
 */
public class ViewFlow extends ViewGroup {
    private static final int SNAP_VELOCITY = 600;
    private static final int SNAP_DURATION = 300;

    private final Scroller scroller;
    private final int touchSlop;
    private Adapter adapter;
    /**
     * Any data change rebuilds all pages from scratch and keeps the current page where the new
     * count allows.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildPages();
        }

        @Override
        public void onInvalidated() {
            buildPages();
        }
    };
    private int currentScreen;
    private VelocityTracker velocityTracker;
    private float lastMotionX;
    private boolean dragging;
    private CircleFlowIndicator indicator;
    private ViewSwitchListener switchListener;

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        setAdapter(adapter, 0);
    }

    /**
     * Shows the adapter's pages, opening on initialPosition.
     */
    public void setAdapter(Adapter adapter, int initialPosition) {
        // Unregisters from the old adapter first, so that adapter's later changes no longer
        // rebuild this flow.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataObserver);
        // Not checked here; buildPages clamps it into the page range.
        currentScreen = initialPosition;
        buildPages();
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        this.indicator = indicator;
        updateIndicator();
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        switchListener = listener;
    }

    private void buildPages() {
        // Every page is created anew with no recycled view, so page state is lost on each rebuild.
        removeAllViews();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            addView(adapter.getView(i, null, this));
        }
        // With no pages, count - 1 is -1 and the result is 0. For example, page 5 after the data
        // shrinks to 3 pages becomes page 2.
        currentScreen = Math.max(0, Math.min(currentScreen, count - 1));
        // Stops any snap animation so it cannot keep scrolling toward the old target.
        scroller.forceFinished(true);
        // Before the first layout the width is 0, so this scrolls to 0; onLayout repeats the
        // scroll once the width is known.
        scrollTo(currentScreen * getWidth(), 0);
        updateIndicator();
    }

    private void updateIndicator() {
        if (indicator != null) {
            indicator.setPosition(getChildCount(), currentScreen);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every page is measured at exactly the flow's own size.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i takes the i-th strip, one width wide, so in a 720 px flow page 2 spans 1440
            // to 2160.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // A size change moves the page strips, so the scroll is reset to the current page's new
        // offset.
        if (changed) {
            scroller.forceFinished(true);
            scrollTo(currentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = ev.getX();
                // A touch that lands during a snap animation is claimed at once, so that
                // onTouchEvent can stop the animation.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance is tested. Past the slop, lastMotionX is reset so the
                // drag starts from this point.
                if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
                    dragging = true;
                    lastMotionX = ev.getX();
                }
                break;
            // Up and cancel end the gesture.
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages there is nothing to drag, and returning false leaves the touch to the
        // parent.
        if (getChildCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running snap where it is, so the finger takes over from that position.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive delta, which scrolls toward later pages;
                // the target is clamped between the first and last page.
                int deltaX = (int) (lastMotionX - ev.getX());
                lastMotionX = ev.getX();
                int maxScroll = (getChildCount() - 1) * getWidth();
                int target = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
                scrollTo(target, 0);
                break;
            default:
                // Velocity is in pixels per second; a positive value means the finger moved right,
                // toward the previous page.
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
                    snapToScreen(currentScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
                    snapToScreen(currentScreen + 1);
                } else {
                    // With no fling, the flow rounds to the nearest page. With width 720, scroll
                    // 1100 gives (1100 + 360) / 720 = 2 and scroll 1000 gives 1; Math.max keeps a
                    // zero width from dividing by zero.
                    snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
                }
                // The tracker is released after every gesture and obtained again on the next
                // touch.
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
        }
        return true;
    }

    private void snapToScreen(int whichScreen) {
        // Clamped again so that a computed page can never lie outside the strips.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int delta = whichScreen * getWidth() - getScrollX();
        // Animates from the current offset to the target page's left edge; invalidate leads to the
        // computeScroll calls that move it.
        scroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
        invalidate();
        // The indicator and listener hear only real changes, and they hear them before the
        // animation ends.
        if (whichScreen != currentScreen) {
            currentScreen = whichScreen;
            updateIndicator();
            if (switchListener != null) {
                switchListener.onSwitched(currentScreen);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Each frame scrolls to the animation's current position and schedules another frame until
        // the Scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    public interface ViewSwitchListener {
        /**
         * @param position the adapter position of the page now shown
         */
        void onSwitched(int position);
    }
}
