package com.velnebex.guidemaster.ui.pulltorefresh.listener;

import android.view.View;

/**
 * Told when the user pulls a refreshable view down far enough to refresh.
 */
public interface PullRefreshListener {

    /**
     * @param view the refreshable view that was pulled
     */
    void onRefreshStarted(View view);
}
