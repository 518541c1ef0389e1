/*
 * Shows the user's collected items in a BrowserLayer opened with the "mycollect" key, with
 * pull-to-refresh. It reloads the layer whenever another part of the app sends
 * local.UPDATE_MY_COLLECT_ACTION.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class MyCollectPage extends BaseActivity {

    private BrowserLayer browserLayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        browserLayer = new BrowserLayer(this, "mycollect");
        initPageWithView(GuideMasterApp.getInstance().getResources()
                .getString(R.string.page_title_collect),
                browserLayer, R.drawable.go_back_selector);
        setPullRefreshViews(new View[] { browserLayer });
        // This registration is what lets handleBroadcast receive the update action; without it,
        // the list only refreshes when pulled.
        registerUiReceiver("local.UPDATE_MY_COLLECT_ACTION");
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        if (intent.getAction().equals("local.UPDATE_MY_COLLECT_ACTION")) {
            // Reloads the current browser content, so collections changed elsewhere show up
            // without reopening the page.
            browserLayer.refreshPage();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.first_mixed_btn:
            finish();
            break;
        default:
            break;
        }
    }
}
