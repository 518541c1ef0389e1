/*
 * Shows a browser page built with the "other-user-home" key, with a back button and a notice
 * button. The notice icon shows a dot while GuideMasterApp reports any unread message. The icon is
 * worked out again on every resume and whenever a local.MYNEWS_CHANGE_ACTION broadcast arrives.
 * This way, counter changes made elsewhere while the page is open still show up.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.webview.BrowserLayer;

/**
 * 我的主页
 */
public class MyHomePage extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserLayer layer = new BrowserLayer(this, "other-user-home", true);
        initPageWithView(GuideMasterApp.getInstance().getResources()
                .getString(R.string.page_title_my_recent), layer);
        // Subscribes to the same action that handleBroadcast checks below; without this, the
        // notice icon would change only on resume.
        registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
        setPullRefreshViews(new View[]{layer});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.second_mixed_btn:
                PageNavigator.openIndex(this);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces both header buttons together. A total unread count above zero picks the dotted
     * notice icon, and zero or less picks the plain one.
     */
    private void updateHeaderIcons() {
        int unreadMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        if (unreadMsgCount > 0) {
            setImageButtons(new int[]{R.drawable.go_back_selector,
                    R.drawable.header_notice_icon_dot_selector});
        } else {
            setImageButtons(new int[]{R.drawable.go_back_selector,
                    R.drawable.header_notice_icon_selector});
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateHeaderIcons();
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        if ("local.MYNEWS_CHANGE_ACTION".equals(intent.getAction())) {
            updateHeaderIcons();
        }
    }
}
