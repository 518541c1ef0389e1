/*
 * Builds a seven-tab video section whose pages are BrowserLayer views, all created with the same
 * page name. On each page change it logs an analytics event and puts a categoryId extra into the
 * hosting activity's intent. That id is the only per-tab value set here. A non-first tab has its
 * URI reloaded on its first selection, tracked by bits in loadedMask. A later visit to an already
 * loaded tab ends an active pull-refresh. The context must be an Activity, and a BaseActivity for
 * the refresh branch.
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
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.umeng.analytics.MobclickAgent;

public class VideoSection extends MultiTabSection implements VerticalScrollSource {

    private View[] browserLayers;
    /**
     * Bit n marks that the tab at index n has been reloaded on selection; with seven tabs only
     * bits 1 to 6 are used.
     */
    private int loadedMask;

    public VideoSection(Context context) {
        super(context);
        initViews();
    }

    public VideoSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // This runs before setTabs, so the width setting is in place when the tabs are added.
        applyTabWidth();
        // The seven layers are identical here; index i must line up with title i in the tabs array
        // and with case i in onPageSelected.
        browserLayers = new View[] {
                new BrowserLayer(getContext(), "video-list", false),
                new BrowserLayer(getContext(), "video-list", false),
                new BrowserLayer(getContext(), "video-list", false),
                new BrowserLayer(getContext(), "video-list", false),
                new BrowserLayer(getContext(), "video-list", false),
                new BrowserLayer(getContext(), "video-list", false),
                new BrowserLayer(getContext(), "video-list", false) };
        final String[] tabs = {
                GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_all),
                GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_newgame),
                GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_disport),
                GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_guide),
                GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_esport),
                GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_comic),
                GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_other) };
        setTabs(tabs, browserLayers);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Category ids do not follow tab order: position 1 (new game) maps to 2 and position 3
        // (guide) maps to 1. An unmatched position keeps 0, the same as tab 0.
        int categoryId = 0;
        switch (position) {
            case 0:
                MobclickAgent.onEvent(getContext(), "video_tab", "all");
                categoryId = 0;
                break;
            case 1:
                MobclickAgent.onEvent(getContext(), "video_tab", "newgame");
                categoryId = 2;
                break;
            case 2:
                MobclickAgent.onEvent(getContext(), "video_tab", "disport");
                categoryId = 5;
                break;
            case 3:
                MobclickAgent.onEvent(getContext(), "video_tab", "guide");
                categoryId = 1;
                break;
            case 4:
                MobclickAgent.onEvent(getContext(), "video_tab", "esport");
                categoryId = 3;
                break;
            case 5:
                MobclickAgent.onEvent(getContext(), "video_tab", "comic");
                categoryId = 4;
                break;
            case 6:
                MobclickAgent.onEvent(getContext(), "video_tab", "other");
                categoryId = 6;
                break;
        }
        Intent intent = new Intent();
        // Replacing the activity's intent makes the chosen categoryId visible through getIntent;
        // this requires the context to be an Activity.
        intent.putExtra("categoryId", categoryId);
        ((Activity) getContext()).setIntent(intent);

        // record which page has been viewed
        if (position != 0) {
            // Example: position 6 gives mark 64 (binary 1000000), the highest bit this section
            // uses.
            final int mark = (int) Math.pow(2, position);
            if ((loadedMask & mark) == 0) {
                final View layer = browserLayers[position];
                if (layer != null) {
                    ((BrowserLayer) layer).reloadUri();
                    // The bit is set only after a reload, so a null layer is tried again on its
                    // next selection.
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
        // The same callback is set on every layer, so each tab's scrolling reports to one
        // listener.
        for (View browser : browserLayers) {
            ((BrowserLayer) browser).setOnVerticalScrolledListener(callback);
        }
    }
}
