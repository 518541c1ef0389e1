/*
 * Builds a three-tab section whose pages are BrowserLayer views: one for recommended topics and
 * two for topic lists. On each page change it logs an analytics event and stores an orderType
 * extra in the hosting activity's intent. A non-first tab has its URI reloaded on its first
 * selection, tracked by bits in loadedMask. A later visit to an already loaded tab ends an active
 * pull-refresh instead. The context must be an Activity, and a BaseActivity for that refresh
 * branch.
 */
package com.velnebex.guidemaster.page.section;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.MultiTabSection;
import com.velnebex.guidemaster.ui.widget.TrackHorTabView;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.umeng.analytics.MobclickAgent;

/**
 * 创建一个子区域为专题的section
 *
 */
public class TopicSection extends MultiTabSection implements VerticalScrollSource {

    private View[] browserLayers;
    /**
     * Bit n is set once the tab at index n has been reloaded on selection; bit 0 is never set
     * because position 0 is skipped.
     */
    private int loadedMask;

    public TopicSection(Context context) {
        super(context);
        initTabs();
    }

    public TopicSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTabs();
    }

    public TopicSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTabs();
    }

    private void initTabs() {
        // Index order must match the tabs array below, since onPageSelected indexes this array by
        // tab position.
        browserLayers = new View[] {
                new BrowserLayer(getContext(), "recommendTopic", false),
                new BrowserLayer(getContext(), "topicList", false),
                new BrowserLayer(getContext(), "topicList", false)};

        final String[] tabs = {
                GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_recommend),
                GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_hot),
                GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_newest) };
        setTabs(tabs, browserLayers);
    }

    /**
     * Calls refreshPage on every layer in index order; the constructors create the layers without
     * calling this.
     */
    public final void initViews() {
        for (int i = 0; i < browserLayers.length; i++) {
            ((BrowserLayer) browserLayers[i]).refreshPage();
        }
    }

    public final void refreshRecommend() {
        ((BrowserLayer) browserLayers[0]).reloadUri();
    }

    public final View[] getBrowserLayers() {
        return browserLayers;
    }

    public final void refreshTabView() {
        if (tabView != null) {
            ((TrackHorTabView) tabView).refreshLayout();
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        Intent intent = new Intent();
        // Recommended and hot both map to orderType 0, and only the newest tab at position 2 uses
        // 1; an unmatched position keeps 0.
        int orderType = 0;
        switch (position) {
            case 0:
                MobclickAgent.onEvent(getContext(), "topic_topnav", "recom");
                orderType = 0;
                break;
            case 1:
                MobclickAgent.onEvent(getContext(), "topic_topnav", "hot");
                orderType = 0;
                break;
            case 2:
                MobclickAgent.onEvent(getContext(), "topic_topnav", "new");
                orderType = 1;
                break;
        }
        // Replacing the activity's intent lets later getIntent reads see the current orderType;
        // this requires the context to be an Activity.
        intent.putExtra("orderType", orderType);
        ((Activity) getContext()).setIntent(intent);

        // record which page has been viewed
        if (position != 0) {
            // Example: position 2 gives mark 4 (binary 100), so tab 2's flag is bit 2.
            final int mark = (int) Math.pow(2, position);
            if ((loadedMask & mark) == 0) {
                final View layer = browserLayers[position];
                if (layer != null) {
                    ((BrowserLayer) layer).reloadUri();
                    // The bit is set only after a reload, so a null layer stays unmarked and is
                    // tried again on its next selection.
                    loadedMask |= mark;
                }
            } else {
                // page already loaded: stop a running refresh
                if (((BaseActivity) getContext()).isPullRefreshActive()) {
                    ((BaseActivity) getContext()).setRefreshingState(false);
                }
            }
        }
    }

    @Override
    public void setOnVerticalScrolledListener(ScrollCallback callback) {
        // One callback is forwarded to all three layers, so scrolling in any tab reaches the same
        // listener.
        for (View browser : browserLayers) {
            ((BrowserLayer) browser).setOnVerticalScrolledListener(callback);
        }
    }
}
