/*
 * Shows one joke. pageFlipper holds two BrowserLayers, the detail page and the comment page.
 * contentFlipper holds the bottom panel: praise, comment input, rating, or download and share. The
 * web layers and the praise panel post to the shared handler, and handleMessage turns their codes
 * into flipper moves, toasts and keyboard focus, keeping the two flippers in step. The index and
 * state constants must match the order of the addView calls in onCreate. Back returns from the
 * comments to the detail page before it closes the activity, and a share dialog for the joke opens
 * from the header or the menu key.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.util.AppInfo;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.page.dialog.ShareDialog;
import com.velnebex.guidemaster.page.base.MultiTabActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.page.panel.CommentPanel;
import com.velnebex.guidemaster.page.panel.DownloadPanel;
import com.velnebex.guidemaster.page.panel.FavoritePanel;
import com.velnebex.guidemaster.page.panel.JokeDetailCallback;
import com.velnebex.guidemaster.page.panel.PraisePanel;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.Serializable;
import java.util.HashMap;

public class JokeDetailPage extends MultiTabActivity implements
		JokeDetailCallback {

	private int jokeId;
	private UMSocialService socialService;
	private ShareDialog shareDialog;
	private BrowserLayer detailLayer;
	private BrowserLayer commentLayer;
	private ViewFlipper pageFlipper;
	private ViewFlipper contentFlipper;
	private PraisePanel praisePanel;
	private CommentPanel commentPanel;
	private FavoritePanel favoritePanel;
	private DownloadPanel sharePanel;
	/**
	 * Passed unchanged to the panels: praiseType to PraisePanel, commentType to both CommentPanel
	 * and FavoritePanel.
	 */
	private final int praiseType = 3;
	private final int commentType = 5;
	/**
	 * Child positions in pageFlipper.
	 */
	private final int detailIndex = 0;
	private final int commentIndex = 1;
	/**
	 * Child positions in contentFlipper, one per bottom panel.
	 */
	private final int detailState = 0;
	private final int commentState = 1;
	private final int favoriteState = 2;
	private final int shareState = 3;
	private int selectType;
	private long lastTime = 0;

	private void setupShare() {
		socialService = UMServiceFactory.getUMSocialService("com.umeng.share",
				RequestType.SOCIAL);
		// The share link carries the joke id and the app's version code as query parameters on the
		// page host.
		shareDialog = new ShareDialog(this, socialService, this.getString(R.string.page_title_joke),GuideMasterApp.getInstance().getResources().getString(R.string.open_share_common_desp), UriBuilder.getPageHost() + "/shareJokDetail?jokId=" + jokeId+"&vc="+AppInfo.getVersionCode());
		shareDialog.setShareTarget(jokeId, this.getString(R.string.page_title_joke));
	}

	@Override
	protected final void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		if ("local.USER_STATE_CHANGE_ACTION".equals(action)) {
			// Only the detail layer is refreshed here, whichever page is showing.
			detailLayer.refreshPage();
		}
	}

	@Override
	public final void bindComment(JsCallback callback) {
		commentPanel.bind(callback);
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case 2: {
			// jump to the comment page without animation
			if (pageFlipper.getDisplayedChild() != commentIndex) {
				pageFlipper.setInAnimation(getApplicationContext(),
						R.anim.none_slide);
				pageFlipper.setOutAnimation(getApplicationContext(),
						R.anim.none_slide);
				contentFlipper.setInAnimation(getApplicationContext(),
						R.anim.none_slide);
				contentFlipper.setOutAnimation(getApplicationContext(),
						R.anim.none_slide);
				pageFlipper.setDisplayedChild(commentIndex);
				contentFlipper.setDisplayedChild(commentState);
				if (message.arg1 == 1) {
					commentLayer.reloadWithMessage();
					break;
				}
				commentLayer.refreshPage();
			}
			break;
		}
		case 4: {
			Toast.makeText(this, R.string.game_collect_success, Toast.LENGTH_SHORT)
					.show();
			// After a successful collect, the third header button shows the collected icon.
			this.setImageButtons(new int[] { R.drawable.go_back_selector,
					R.drawable.share_selector, R.drawable.collect_success });
			break;
		}
		case 5: {
			Toast.makeText(this, R.string.game_collect_fail, Toast.LENGTH_SHORT)
					.show();
			break;
		}
		case 100: {
			// checks whether the user has logged in
			boolean showLoginPage = !GuideMasterApp.getInstance().isLoggedIn();
			// A logged-out user is sent to login; a logged-in one gets focus in the comment field
			// and the soft keyboard.
			if (showLoginPage) {
				PageNavigator.openLogin(this, false);
			}
			if (!showLoginPage) {
				commentPanel.inputEdit.setFocusable(true);
				commentPanel.inputEdit.setFocusableInTouchMode(true);
				commentPanel.inputEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		}
		case 101: {
			// Slides back from the comments to the detail page, then loads the opposite animations
			// so that the next move to the comments slides in from the right.
			if (pageFlipper.getDisplayedChild() == commentIndex) {
				
				pageFlipper.setInAnimation(getApplicationContext(),
						R.anim.left_slide_in);
				pageFlipper.setOutAnimation(getApplicationContext(),
						R.anim.right_slide_out);
				pageFlipper.showNext();
				contentFlipper.setInAnimation(getApplicationContext(),
						R.anim.left_slide_in);
				contentFlipper.setOutAnimation(getApplicationContext(),
						R.anim.right_slide_out);
				contentFlipper.setDisplayedChild(detailState);
				
				pageFlipper.setInAnimation(getApplicationContext(),
						R.anim.right_slide_in);
				pageFlipper.setOutAnimation(getApplicationContext(),
						R.anim.left_slide_out);
				contentFlipper.setInAnimation(getApplicationContext(),
						R.anim.right_slide_in);
				contentFlipper.setOutAnimation(getApplicationContext(),
						R.anim.left_slide_out);
			}
			break;
		}
		case 102: {
			// Mirror of code 101: slides to the comments, then leaves the animations set for the
			// way back.
			if (pageFlipper.getDisplayedChild() == detailIndex) {
				pageFlipper.setInAnimation(getApplicationContext(),
						R.anim.right_slide_in);
				pageFlipper.setOutAnimation(getApplicationContext(),
						R.anim.left_slide_out);
				contentFlipper.setInAnimation(getApplicationContext(),
						R.anim.right_slide_in);
				contentFlipper.setOutAnimation(getApplicationContext(),
						R.anim.left_slide_out);

				pageFlipper.showNext();
				contentFlipper.setDisplayedChild(commentState);

				pageFlipper.setInAnimation(getApplicationContext(),
						R.anim.left_slide_in);
				pageFlipper.setOutAnimation(getApplicationContext(),
						R.anim.right_slide_out);
				contentFlipper.setInAnimation(getApplicationContext(),
						R.anim.left_slide_in);
				contentFlipper.setOutAnimation(getApplicationContext(),
						R.anim.right_slide_out);
			}
			break;
		}
		default:
			break;
		}
		// Every code, handled above or not, also goes to the base class.
		return super.handleMessage(message);
	}

	private void handleBack() {
		// Any open input panel is hidden first, whichever page is showing.
		commentPanel.inputPanel.hide();
		favoritePanel.inputPanel.hide();

		if (pageFlipper.getDisplayedChild() == detailIndex) {
			finish();
		} else {
			// From the comment page, back returns to the detail page and its praise panel instead
			// of closing, using whatever animations the flippers hold at that moment.
			pageFlipper.setDisplayedChild(detailIndex);
			contentFlipper.setDisplayedChild(detailState);
			hideProgressDialog();
		}
	}

	private  void showShareDialog() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "open");
		MobclickAgent.onEvent(this, "jokedetail_share", map);
		hideProgressDialog();

		// setupShare already runs in onCreate, so this only builds the dialog again if it is
		// missing.
		if (shareDialog == null) {
			setupShare();
		}

		shareDialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_mixed_btn: {
			handleBack();
			break;
		}
		case R.id.second_mixed_btn: {
			showShareDialog();
			break;
		}
		}
	}

	@Override
	public final void updateWantPlayCount(int statusCode) {
		praisePanel.setCount(statusCode);
	}

	@Override
	public final void updateWantPlay(int durationTime, int statusCode) {
		praisePanel.update(durationTime, statusCode);
	}

	@Override
	public final void onCollectState(int second, long timestamp) {
	}

	/**
	 * showDownload and showRating each switch the bottom area to their panel and bind it. Back, or
	 * a move between pages through codes 101 and 102, puts the praise or comment panel back.
	 */
	@Override
	public final void showDownload(int gameId, long jokeId, long timestamp,
			JsCallback BridgeCallback) {
		contentFlipper.setDisplayedChild(shareState);
		this.sharePanel.bind(gameId, jokeId, timestamp, BridgeCallback);
	}

	@Override
	public final void showRating(long jokeId, int gameId, String type,
			JsCallback BridgeCallback) {
		contentFlipper.setDisplayedChild(favoriteState);
		this.favoritePanel.bind(jokeId, gameId, type, BridgeCallback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Serializable jid = getIntent().getSerializableExtra("jokId");
		// Missing extras give joke id 0 and select type 0; a value that is not an Integer fails
		// the cast.
		this.jokeId = jid == null ? 0 : ((Integer) jid).intValue();
		Serializable intTrCode = getIntent().getSerializableExtra("select_type");
		selectType = intTrCode == null ? 0 : ((Integer) intTrCode).intValue();

		pageFlipper = new ViewFlipper(this);
		// Both layers get the activity's handler, which is how their pages reach handleMessage.
		detailLayer = new BrowserLayer(this, "jokDetail",handler);
		commentLayer = new BrowserLayer(this, "jokedetail-comment",handler);
		pageFlipper.addView(detailLayer, detailIndex);
		pageFlipper.addView(commentLayer, commentIndex);
		pageFlipper.setDisplayedChild(detailIndex);
		String title = this.getString(R.string.page_title_joke);
		this.initPageWithView(title, pageFlipper,
				new int[] { R.drawable.go_back_selector,
						R.drawable.share_selector });
		// onActivityResult and onDestroy call into socialService and shareDialog directly, so both
		// must exist from here on.
		setupShare();
		ViewGroup rootView = getBottomContent();
		praisePanel = new PraisePanel(this, rootView, handler, praiseType,
				jokeId, getString(R.string.button_text_praise));
		commentPanel = new CommentPanel(this, rootView, commentType, jokeId,
				detailLayer);
		favoritePanel = new FavoritePanel(this, rootView, commentType, jokeId,
				detailLayer);
		sharePanel = new DownloadPanel(this, rootView,detailLayer);
		contentFlipper = new ViewFlipper(this);
		contentFlipper.addView(this.praisePanel.getView(), detailState);
		contentFlipper.addView(this.commentPanel.getView(), commentState);
		contentFlipper.addView(this.favoritePanel.getView(), favoriteState);
		contentFlipper.addView(this.sharePanel.getView(), shareState);
		contentFlipper.setDisplayedChild(detailState);
		setBottomContentView(contentFlipper);
		registerUiReceiver("local.USER_STATE_CHANGE_ACTION");
		// A select type of 2 opens straight on the comments; any other value shows the detail
		// page.
		if (selectType == 2) {
			contentFlipper.setDisplayedChild(commentState);
			pageFlipper.setDisplayedChild(commentIndex);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes the result to the Umeng single sign-on handler registered for this request code,
		// if there is one.
		UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, intent);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		shareDialog.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are consumed here and return true; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			showShareDialog();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
