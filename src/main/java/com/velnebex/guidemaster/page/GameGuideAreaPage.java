/*
 * Hosts a game's guide screen: a HeaderBrowserLayer with tabs for the "guide-area" and
 * "question-area" page keys, set up for the game id and name from the launching intent. onCreate
 * configures the layer (game, tabs, urls) before placing it in the page, then switches to the tab
 * given by "select_type". A local broadcast switches the layer to tab 2. The search button opens
 * search for the current tab and game.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.webview.HeaderBrowserLayer;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

/**
 * @name 游戏攻略区
 */
public class GameGuideAreaPage extends BaseActivity {

    /**
     * 游戏编号
     */
    private int gameId;
    private String gameName;
    private HeaderBrowserLayer browserLayer;
    private int selectType;

    /**
     * selectTab and selectSubTab both pass straight to the same selectTab call on the browser
     * layer.
     */
    public final void selectTab(int tab) {
        browserLayer.selectTab(tab);
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        String action = intent.getAction();
        // Only this action, registered at the end of onCreate, changes the tab here.
        if ("local.UPDATE_QUESTION_PAGE_ACTION".equals(action)) {
            browserLayer.switchTab(2);
        }
    }

    public final void selectSubTab(int tab) {
        browserLayer.selectTab(tab);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.second_mixed_btn:
                MobclickAgent.onEvent(this, "guide_search");
                // The current tab index is passed plus one, so tab 0 is sent as 1.
                PageNavigator.openSearch(this, Integer.valueOf(browserLayer.getCurrentTab() + 1), gameId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable data = getIntent().getSerializableExtra("gameId");
        // Missing extras fall back to game id 0 and, below, to tab 1; an extra that is not an
        // Integer throws ClassCastException on the cast.
        gameId = data == null ? 0 : ((Integer) data).intValue();
        gameName = getIntent().getStringExtra("gameName");
        data = getIntent().getSerializableExtra("select_type");
        selectType = data == null ? 1 : ((Integer) data).intValue();
        browserLayer = new HeaderBrowserLayer(this);
        browserLayer.setGameId(gameId);
        browserLayer.setGameName(gameName);
        browserLayer.initTabs();
        browserLayer.setUrls(false, new String[]{"guide-area", "question-area"});
        initPageWithView(getIntent().getStringExtra("gameName"), browserLayer,
                new int[] { R.drawable.go_back_selector,
                        R.drawable.top_header_search_selector });
        browserLayer.switchTab(selectType);
        
        registerUiReceiver("local.UPDATE_QUESTION_PAGE_ACTION");
    }
}
