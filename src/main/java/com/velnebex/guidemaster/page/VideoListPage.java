/*
 * Shows the game video list in a browser layer as the body of a titled page. The back button
 * finishes the activity, and the browser takes part in pull-to-refresh.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class VideoListPage extends BaseActivity {

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.first_mixed_btn: // 返回键
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The browser is created first because initPageWithView takes it as the page content.
        BrowserLayer browserLayer = new BrowserLayer(this, "game-video-list");

        initPageWithView(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_video_list), browserLayer, R.drawable.go_back_selector);
        setPullRefreshViews(new View[] { browserLayer });
    }

}
