/*
 * Shows a game download list in an embedded browser and keeps the header's unread-message
 * indicator current. onCreate reads the game type to choose the title, hosts a BrowserLayer for
 * "game-down-list" as the page content and builds the new-message popup. On a news change,
 * handleBroadcast shows that popup if the sampled unread count is 0; otherwise it refreshes the
 * header icons, which onResume also does.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;

import java.io.Serializable;

/* Bundled argument: "gameType" : game type, TYPE_PC_GAME or another value for online games */
public class DownloadGamePage extends BaseActivity {

    /**
     * Only TYPE_PC_GAME is compared; any other value gets the online-game title.
     */
    private final int TYPE_PC_GAME = 1;
    private final int TYPE_ONLINE_GAME = 2;
    
    /**
     * Unread count as last sampled; the popup shows on a news change only while this is 0.
     */
    private int newMsgCount;
	PopupWindow newMsgPopup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        Serializable gameTypeExtra = getIntent().getSerializableExtra("gameType");
        // A missing extra means a PC game; a present extra must be an Integer, or the cast throws
        // ClassCastException.
        int type = gameTypeExtra == null ? TYPE_PC_GAME : ((Integer) gameTypeExtra).intValue();
        String title = type == TYPE_PC_GAME ?
                GuideMasterApp.getInstance().getResources().getString(R.string.page_title_pc_game)  :
                GuideMasterApp.getInstance().getResources().getString(R.string.page_title_online_game)  ;
        // The type only picks the title; the browser layer gets the same arguments for both types.
        BrowserLayer webView = new BrowserLayer(this, "game-down-list", true);
        initPageWithView(title, webView);

		newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        View contentView2 = this.getLayoutInflater().inflate(R.layout.popupwindow_new_msg_notice, null, true);
		this.newMsgPopup = new PopupWindow(contentView2, DisplayUtil.dpToPx(this, 60),
				DisplayUtil.dpToPx(this, 37), true);
		this.newMsgPopup.setBackgroundDrawable(new BitmapDrawable());
		this.newMsgPopup.setOutsideTouchable(false);
		this.newMsgPopup.setAnimationStyle(R.style.PopupAnimationRight);
		
		// The web view is the pull-to-refresh target.
		setPullRefreshViews(new View[] {webView});
		registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
		registerUiReceiver("local.UPDATE_NEW_MSG_COUNT_ACTION");
	}
	
	/**
	 * Sets two header buttons: back, and a notice button that shows the dot variant while the
	 * unread count is above 0.
	 */
	private void updateHeaderIcons() {
		if (GuideMasterApp.getInstance().getTotalUnreadCount() > 0) {
			setImageButtons(new int[] { R.drawable.go_back_selector,
					R.drawable.header_notice_icon_dot_selector });
		} else {
			setImageButtons(new int[] { R.drawable.go_back_selector,
					R.drawable.header_notice_icon_selector });
		}
	}

	@Override
	protected final void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		// The popup drops under the notice button only on a news change while newMsgCount is 0 and
		// the popup is hidden, and it is dismissed after new_msg_notice_show_time ms. Once the
		// sampled count is above 0, later news changes only refresh the icons.
		if ("local.MYNEWS_CHANGE_ACTION".equals(action) && newMsgCount == 0) {
			newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
			if (!newMsgPopup.isShowing()) {
				newMsgPopup.showAsDropDown(findViewById(R.id.second_mixed_btn),
						DisplayUtil.dpToPx(this, -41.0F),
						(int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
					    newMsgPopup.dismiss();
					    updateHeaderIcons();
					}
					
				}, getResources().getInteger(R.integer.new_msg_notice_show_time));
			}
		} else if ("local.MYNEWS_CHANGE_ACTION".equals(action)) {
			updateHeaderIcons();
		}
		
		// Resyncs the count; if it becomes 0, the next news change shows the popup again.
		if ("local.UPDATE_NEW_MSG_COUNT_ACTION".equals(action)) {
			newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateHeaderIcons();
	}

	@Override
	public void onClick(View v) {
		// Back closes the page; the notice button opens the index page.
		switch (v.getId()) {
		case R.id.first_mixed_btn:
			finish();
			break;
		case R.id.second_mixed_btn:
			PageNavigator.openIndex(this);
			break;
		}
	}

}
