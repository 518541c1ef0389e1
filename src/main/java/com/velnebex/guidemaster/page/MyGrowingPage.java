/*
 * Shows a page whose whole body is a BrowserLayer built with the "mygrowing" key, titled from
 * page_title_my_growing, with a back button that closes the activity.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class MyGrowingPage extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserLayer layer=new BrowserLayer(this,"mygrowing");
        initPageWithView( GuideMasterApp.getInstance().getResources().getString(R.string.page_title_my_growing), layer,R.drawable.go_back_selector);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // first_mixed_btn is the back button given to initPageWithView; any other id is
            // ignored.
            case R.id.first_mixed_btn:
                finish();
                break;
            default:
                break;
        }
    }

}
