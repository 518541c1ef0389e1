/*
 * Hosts one web page in a BrowserLayer. The title and URL come from the "title" and "flexible_url"
 * extras that PageNavigator.openWebApp sets. The layer becomes both the page body and the
 * pull-to-refresh target, and loading starts once that setup is done.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;

/**
 * 混合App页面
 */
public class WebAppPage extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String pageTitle = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("flexible_url");

        BrowserLayer browserView = new BrowserLayer(this, url, (byte) 0);
        browserView.setIsLoadWithAccessLocal(false);

        initPageWithView(pageTitle, browserView, R.drawable.go_back_selector);
        setPullRefreshViews(new View[]{browserView});

        // Loading starts only after the layer is attached as the page content and as the refresh
        // target.
        browserView.reloadUri();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.first_mixed_btn: {

                // 返回到上一层
                finish();
                // finish() only schedules teardown, so the keyboard can still be hidden through
                // this activity afterwards.
                KeyboardUtil.hideKeyboard(this);
                break;
            }
            default: {
                break;
            }
        }
    }
}
