/*
 * Shows the "introduce" content in a browser layer under a titled page with a back button, and
 * lets that layer be pulled to refresh.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class IntroducePage extends BaseActivity {
    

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

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // The same browser layer serves as the page body and as the pull-to-refresh target.
        BrowserLayer browserLayer = new BrowserLayer(this, "introduce");
        initPageWithView(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_introduce), browserLayer, R.drawable.go_back_selector);
        setPullRefreshViews(browserLayer);
    }

}
