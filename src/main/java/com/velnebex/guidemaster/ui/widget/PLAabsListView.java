/*
 * Replaces the list's scroll reporting with a listener typed to this class. setOnScrollListener
 * wraps the given listener in an AbsListView.OnScrollListener, which forwards each callback with
 * this view in place of the view argument.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Base of the image wall list. It reports scrolling through its own OnScrollListener, whose
 * callbacks name this class as the scrolled view.
 */
public class PLAabsListView extends ListView {

    public PLAabsListView(Context context) {
        super(context);
    }

    public PLAabsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLAabsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overloads the inherited setter rather than overriding it, because the nested
     * OnScrollListener hides AbsListView's. Each call installs a new wrapper and so replaces any
     * earlier listener.
     */
    public void setOnScrollListener(final OnScrollListener l) {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                l.onScrollStateChanged(PLAabsListView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                l.onScroll(PLAabsListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    public interface OnScrollListener {
        void onScrollStateChanged(PLAabsListView view, int scrollState);

        void onScroll(PLAabsListView view, int firstVisibleItem, int visibleItemCount,
                      int totalItemCount);
    }
}
