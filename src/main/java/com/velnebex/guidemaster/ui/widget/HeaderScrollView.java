/*
 * Scrolls its content by hand from finger movement in raw screen coordinates, so ScrollView's own
 * touch scrolling and flinging never run, and keeps flags for whether the scroll position has
 * reached the top or the bottom. onScrollChanged updates those flags, setIstoBottom can also set
 * the bottom flag, and onInterceptTouchEvent reads it to stop ancestors from taking move events.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.webview.HeaderBrowserLayer;

/**
 * ScrollView that scrolls its content by hand from raw touch movement
 * and tracks whether it has reached the top or the bottom.
 */
public class HeaderScrollView extends ScrollView {

    private HeaderBrowserLayer browserLayer;
    private boolean canScroll;
    private float lastTouchY;
    private boolean atTop;
    private boolean atBottom;

    public HeaderScrollView(Context context) {
        super(context);
    }

    public HeaderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only this constructor looks up the browser layer; the other two leave it null until
        // setBrowserLayer is called.
        browserLayer = (HeaderBrowserLayer)findViewById(R.id.browser);
    }

    // Never intercepts; once at the bottom, keeps the parent from intercepting moves.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e){
        switch (e.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastTouchY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if(atBottom)
                    requestDisallowInterceptTouchEvent(true);
                break;
        }
            return false;
        
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Bottom means the scroll offset plus the visible height covers the whole content. For
        // example, height 800, range 2000, t 1200 gives 2000 >= 2000.
        if((t+getHeight())>=computeVerticalScrollRange())
            atBottom = true;
        else if(t<=0)
            atTop = true;
        else {
            atBottom = false;
            atTop = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){

        switch (e.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastTouchY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen Y is used, so the view's own scrolling does not skew the delta. Last
                // 500, now 470 gives d = 30, and the content scrolls down by 30.
                int d = (int) (lastTouchY -e.getRawY());
                scrollBy(0,d);
                lastTouchY =e.getRawY();
                break;
        }
        // Returning true claims every event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    public void setIsCanScroll(boolean canScroll){
        this.canScroll = canScroll;
    }

    public void setBrowserLayer(HeaderBrowserLayer browserLayer){
        this.browserLayer = browserLayer;
    }

    public void setIstoBottom(boolean atBottom){
        this.atBottom = atBottom;
    }



}
