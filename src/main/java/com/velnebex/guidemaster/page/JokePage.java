/*
 * Opens the joke list: a BrowserLayer for the "jokList" page key fills the page under the joke
 * title, and the back button closes the activity.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.webview.BrowserLayer;

/**
 * 笑话首页
 *
 */
public class JokePage extends BaseActivity
{
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.first_mixed_btn:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	String title = GuideMasterApp.getInstance().getResources().getString(R.string.page_title_joke);
        // The layer is created inline and not kept, since nothing else here refers to it.
        initPageWithView(title,new BrowserLayer(this,"jokList"),new int[]{R.drawable.go_back_selector});
    }
}
