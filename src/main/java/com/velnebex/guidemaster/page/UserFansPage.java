/*
 * Shows the fans screen as a BrowserLayer created with the name "userfans". That layer is set as
 * the page content under the fans title with a back-button image and registered for
 * pull-to-refresh; pressing first_mixed_btn closes the page.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

/**
 * 个人中心->粉丝页面
 */
public class UserFansPage extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserLayer browser = new BrowserLayer(this, "userfans");

        initPageWithView(GuideMasterApp.getInstance().getResources().getString(
                R.string.page_title_fans), browser, R.drawable.go_back_selector);

        setPullRefreshViews(new View[] {browser});
    }

    @Override
    public void onClick(View arg0) {
        // Only first_mixed_btn is handled; other ids do nothing.
        switch (arg0.getId()) {
        case R.id.first_mixed_btn:
            finish();
            break;

        default:
            break;
        }
    }

}
