/*
 * Only collects values; nothing reaches the layout until setup, which passes the activity,
 * options, views and listener straight to PullToRefreshLayout.setup. options must be set before
 * setup, since the layout reads its fields.
 */
package com.velnebex.guidemaster.ui.pulltorefresh;

import android.app.Activity;
import android.view.View;

import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;

/**
 * Configures a PullToRefreshLayout: from(activity).options(..).refreshableViews(..).listener(..)
 * .setup(layout). A later setup on the same layout replaces the earlier views and listener.
 */
public final class PullRefreshBuilder {
    private final Activity activity;
    private RefreshOptions options;
    /**
     * Empty by default, so without refreshableViews no pull can start.
     */
    private View[] views = new View[0];
    private PullRefreshListener listener;

    private PullRefreshBuilder(Activity activity) {
        this.activity = activity;
    }

    public static PullRefreshBuilder from(Activity activity) {
        return new PullRefreshBuilder(activity);
    }

    public PullRefreshBuilder options(RefreshOptions options) {
        this.options = options;
        return this;
    }

    /**
     * The array is stored as given and becomes the layout's list of refreshable views.
     */
    public PullRefreshBuilder refreshableViews(View... views) {
        this.views = views;
        return this;
    }

    public PullRefreshBuilder listener(PullRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    public void setup(PullToRefreshLayout layout) {
        layout.setup(activity, options, views, listener);
    }
}
