/*
 * Shows a new game's detail page and its comments as two web layers in one ViewFlipper, with a
 * second flipper of bottom panels (want-play, comment, rating, download) kept in step. The web
 * pages call back through the JokeDetailCallback methods to pick a bottom panel, report collect
 * state and update counts. Those callbacks, the web layers and the network replies post message
 * codes to one shared handler, and handleMessage turns them into flipper switches, toasts and
 * title-bar icon changes. The collect button adds or removes a remote collect record, with
 * collectId holding the current state between taps.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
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
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.CollectRequest;
import com.velnebex.guidemaster.io.remote.promise.request.CollectIssueRequest;
import com.velnebex.guidemaster.io.remote.promise.request.RemoveCollectRequest;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.ShareDialog;
import com.velnebex.guidemaster.page.base.MultiTabActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.page.panel.JokeDetailCallback;
import com.velnebex.guidemaster.page.panel.CommentPanel;
import com.velnebex.guidemaster.page.panel.FavoritePanel;
import com.velnebex.guidemaster.page.panel.DownloadPanel;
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
import java.util.Map;

/**
 * 新游详情页
 */
public class NewGameDetailPage extends MultiTabActivity implements JokeDetailCallback {

	/**
	 * Taken from the base class in onCreate and given to the web layers and the want-play panel,
	 * so their messages arrive in handleMessage.
	 */
	private Handler handler;
	private ViewFlipper browserFlipper;// 新游信息和评论切换
	private BrowserLayer detailBrowser;// 新游信息展示
	private BrowserLayer commentBrowser;// 新游评论内容

	private UMSocialService shareService;
	private ShareDialog shareDialog;

	/**
	 * Read from the "newsId" extra, 0 when absent; used by every panel, the share link and the
	 * add-collect request.
	 */
	private int newsId;
	private ViewFlipper actionFlipper;// 想玩评分评论下载切换
	private PraisePanel wantPlayPanel;
	private CommentPanel commentPanel;
	private FavoritePanel ratingPanel;// 喜欢面板（评分）
	private DownloadPanel downloadPanel;// 下载面板

	/**
	 * Type code passed to the want-play panel; detailType is the code passed to the comment and
	 * rating panels.
	 */
	private static final int wantPlayType = 2;
	@SuppressWarnings("unused")
	private static final int commentType = 2;
	private static final int detailType = 4;

	/**
	 * Compared in onCollectState: this value shows the not-collected icon, and any other value
	 * shows the collected icon.
	 */
	private static final int stateIdle = 0;// 在收藏和取消收藏中切换
	@SuppressWarnings("unused")
	private static final int stateCollected = 1;
	/**
	 * Remove-collect reply codes for handleMessage, kept apart from the literal codes 0, 1, 2,
	 * 100, 101 and 102 used there.
	 */
	private static final int unCollectSuccessWhat = 6;
	private static final int unCollectFailWhat = 7;
	@SuppressWarnings("unused")
	private static final int infoTab = 0;
	@SuppressWarnings("unused")
	private static final int hotTab = 1;
	/**
	 * Child positions shared by both flippers: 0 is detail and want-play, 1 is comments and the
	 * comment panel.
	 */
	private static final int tabZero = 0;
	private static final int tabOne = 1;
	@SuppressWarnings("unused")
	private static final int tabTwo = 2;
	@SuppressWarnings("unused")
	private static final int tabThree = 3;

	/**
	 * Collect state for the third button: above 0 a tap asks to remove it, 0 a tap adds it, -1 a
	 * tap only shows an error toast.
	 */
	long collectId = 0;

	/**
	 * A value of 2 makes onCreate open straight on the comment layer and comment panel.
	 */
	private int selectType;// 2评论

	/**
	 * Share link is page host + "/shareNewGameDetail?newsId=" + newsId + "&vc=" + version code, so
	 * newsId 15 gives ".../shareNewGameDetail?newsId=15&vc=<code>"; it must run after newsId is
	 * read.
	 */
	private void initShareDialog() {
		shareService = UMServiceFactory.getUMSocialService("com.umeng.share",
				RequestType.SOCIAL);
		shareDialog = new ShareDialog(this, shareService, GuideMasterApp.getInstance()
				.getResources().getString(R.string.page_title_new_game),
				GuideMasterApp.getInstance().getResources()
						.getString(R.string.open_share_common_desp), UriBuilder
						.getPageHost()
						+ "/shareNewGameDetail?newsId="
						+ newsId
						+ "&vc="
						+ AppInfo.getVersionCode());
		shareDialog.setShareTarget(newsId, getString(R.string.page_title_new_game));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the share service's SSO handler registered for this request code,
		// if any, so a third-party login started from sharing can finish.
		UMSsoHandler ssoHandler = shareService.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Hides both input panels first; on the detail layer it closes the page, on the comment layer
	 * it returns both flippers to child 0 using whichever animations were set last.
	 */
	private void handleBackPress() {
		commentPanel.inputPanel.hide();
		ratingPanel.inputPanel.hide();
		if (browserFlipper.getDisplayedChild() == 0) {
			finish();
		} else {
			browserFlipper.setDisplayedChild(0);
			actionFlipper.setDisplayedChild(0);
			hideProgressDialog();
		}
	}

	/**
	 * Logs a share analytics event, takes the title from the detail web view (child 0) and falls
	 * back to the new-game page title when it is empty.
	 */
	private void showShareDialog() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("type", "open");
		MobclickAgent.onEvent(this, "newgamedetail_share", m);
		hideProgressDialog();
		if (shareDialog == null) {
			initShareDialog();
		}
		BrowserLayer b = (BrowserLayer) browserFlipper.getChildAt(0);
		String t = b.webView.getPageTitle();
		if (TextUtils.isEmpty(t)) {
			t = GuideMasterApp.getInstance().getResources()
					.getString(R.string.page_title_new_game);
		}

		shareDialog.setShareTitle(t);
		// Skips showing while the activity is finishing, so no dialog opens on a closing page.
		if (!this.isFinishing()) {
			shareDialog.show();
		}
	}

	/**
	 * Back and menu are consumed here (return true); every other key goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPress();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			showShareDialog();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Opens comment input: a logged-out user is sent to login instead; otherwise the edit box
		// takes focus and the soft keyboard is toggled.
		case 100: {
			boolean error = false;
			if (!GuideMasterApp.getInstance().isLoggedIn()) {
				PageNavigator.openLogin(NewGameDetailPage.this, false);
				error = true;
			}
			if (!error) {
				commentPanel.inputEdit.setFocusable(true);
				commentPanel.inputEdit.setFocusableInTouchMode(true);
				commentPanel.inputEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		}
		// Add-collect succeeded: the third title-bar icon becomes the collected icon.
		case 0:
			Toast.makeText(this, R.string.game_collect_success,
					Toast.LENGTH_SHORT).show();
			setImageButtons(new int[] { R.drawable.go_back_selector,
					R.drawable.share_selector, R.drawable.collect_success });
			break;
		case 1:
			Toast.makeText(this, R.string.game_collect_fail, Toast.LENGTH_SHORT)
					.show();
			break;
		// Switches to comments with no visible animation, only when not already there; arg1 == 1
		// reloads with a message, otherwise the comment URI is reloaded.
		case 2:
			if (browserFlipper.getDisplayedChild() != 1) {
				browserFlipper.setInAnimation(getApplicationContext(),
						R.anim.none_slide);
				browserFlipper.setOutAnimation(getApplicationContext(),
						R.anim.none_slide);
				actionFlipper.setInAnimation(getApplicationContext(),
						R.anim.none_slide);
				actionFlipper.setOutAnimation(getApplicationContext(),
						R.anim.none_slide);
				browserFlipper.setDisplayedChild(1);
				actionFlipper.setDisplayedChild(1);
				if (msg.arg1 == 1) {
					commentBrowser.reloadWithMessage();
				} else {
					commentBrowser.reloadUri();
				}
			}
			break;
		case unCollectSuccessWhat:
			Toast.makeText(this, R.string.game_un_collect_success,
					Toast.LENGTH_SHORT).show();
			setImageButtons(new int[] { R.drawable.go_back_selector, R.drawable.share_selector,
					R.drawable.floatwin_mycollect_selector });
			// Tells other screens listening locally that the collect list changed.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.UPDATE_MY_COLLECT_ACTION"));
			break;
		case unCollectFailWhat:
			Toast.makeText(this, R.string.game_un_collect_fail,
					Toast.LENGTH_SHORT).show();
			break;
		// Back from comments: with two children showNext wraps from child 1 to 0, then the
		// opposite slide animations are preset for the next switch to comments.
		case 101:
			if (browserFlipper.getDisplayedChild() == 1) {
				browserFlipper.setInAnimation(getApplicationContext(),
						R.anim.left_slide_in);
				browserFlipper.setOutAnimation(getApplicationContext(),
						R.anim.right_slide_out);
				browserFlipper.showNext();
				actionFlipper.setInAnimation(getApplicationContext(),
						R.anim.left_slide_in);
				actionFlipper.setOutAnimation(getApplicationContext(),
						R.anim.right_slide_out);
				actionFlipper.setDisplayedChild(0);
				browserFlipper.setInAnimation(getApplicationContext(),
						R.anim.right_slide_in);
				browserFlipper.setOutAnimation(getApplicationContext(),
						R.anim.left_slide_out);
				actionFlipper.setInAnimation(getApplicationContext(),
						R.anim.right_slide_in);
				actionFlipper.setOutAnimation(getApplicationContext(),
						R.anim.left_slide_out);
			}
			break;
		// Mirror of code 101: slides forward to comments, then presets the backward animations for
		// the return.
		case 102: // 跳转到评论模式
			if (browserFlipper.getDisplayedChild() == 0) {
				browserFlipper.setInAnimation(getApplicationContext(),
						R.anim.right_slide_in);
				browserFlipper.setOutAnimation(getApplicationContext(),
						R.anim.left_slide_out);
				actionFlipper.setInAnimation(getApplicationContext(),
						R.anim.right_slide_in);
				actionFlipper.setOutAnimation(getApplicationContext(),
						R.anim.left_slide_out);
				browserFlipper.showNext();
				actionFlipper.setDisplayedChild(1);
				browserFlipper.setInAnimation(getApplicationContext(),
						R.anim.left_slide_in);
				browserFlipper.setOutAnimation(getApplicationContext(),
						R.anim.right_slide_out);
				actionFlipper.setInAnimation(getApplicationContext(),
						R.anim.left_slide_in);
				actionFlipper.setOutAnimation(getApplicationContext(),
						R.anim.right_slide_out);
			}
			break;
		}
		// Every code, handled here or not, is also passed to the base class, whose result is
		// returned.
		return super.handleMessage(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the web layers and panels are built, since they are given this handler.
		handler = super.handler;
		Serializable s = getIntent().getSerializableExtra("newsId");
		// The extra must be an Integer when present; any other Serializable type fails the cast
		// with ClassCastException.
		newsId = s == null ? 0 : (Integer) s;
		Serializable select = getIntent().getSerializableExtra("select_type");
		selectType = select == null ? 0 : (Integer) select;

		// 浏览器切切换
		browserFlipper = new ViewFlipper(this);
		detailBrowser = new BrowserLayer(this, "newGameDetail", handler);
		commentBrowser = new BrowserLayer(this, "newsdetail-comment", handler);
		browserFlipper.addView(detailBrowser, tabZero);
		browserFlipper.addView(commentBrowser, tabOne);
		browserFlipper.setDisplayedChild(tabZero);

		// The icon order matches onClick: first button goes back, second shares, third collects.
		initPageWithView(getString(R.string.page_title_new_game), browserFlipper,
				new int[] { R.drawable.go_back_selector,
						R.drawable.share_selector,
						R.drawable.floatwin_mycollect_selector });

		// 操作
		ViewGroup bottomBar = getBottomContent();
		wantPlayPanel = new PraisePanel(this, bottomBar, handler,
				wantPlayType, newsId,
				getString(R.string.button_text_wantplay));
		// The comment and rating panels work against the detail web layer, not the comment layer.
		commentPanel = new CommentPanel(this, bottomBar,
				detailType, newsId, detailBrowser);
		ratingPanel = new FavoritePanel(this, bottomBar,
				detailType, newsId, detailBrowser);
		downloadPanel = new DownloadPanel(this, bottomBar,
				detailBrowser);

		// Child order fixes the indices used elsewhere: showRating shows child 2 and showDownload
		// child 3.
		actionFlipper = new ViewFlipper(this);
		actionFlipper.addView(wantPlayPanel.getView(), tabZero);
		actionFlipper.addView(commentPanel.getView(), tabOne);
		actionFlipper.addView(ratingPanel.getView(), tabTwo);
		actionFlipper.addView(downloadPanel.getView(), tabThree);
		actionFlipper.setDisplayedChild(tabZero);
		setBottomContentView(actionFlipper);
		// Login changes arrive in handleBroadcast, which reloads the detail page.
		registerUiReceiver("local.USER_STATE_CHANGE_ACTION");

		initShareDialog();

		// The initial switch sets no animations, so the comment view appears directly.
		if (selectType == 2) {
			actionFlipper.setDisplayedChild(tabOne);
			browserFlipper.setDisplayedChild(tabOne);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_mixed_btn:
			handleBackPress();
			break;
		case R.id.third_mixed_btn:
			MobclickAgent.onEvent(this, "guidedetail_collect");
			if (!GuideMasterApp.getInstance().isLoggedIn()) {
				PageNavigator.openLogin(NewGameDetailPage.this, false);
			} else if (collectId > 0) {
				collectDialog = new ConfirmDialog(NewGameDetailPage.this);
				collectDialog
						.setTitleText(getString(R.string.dialog_title_system_msg))
						.setContentText(getString(R.string.state_confirm__cancel_collect))
						.setConfirmListener(
								new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog, int which) {
										RemoveCollectRequest removeCollectRequest = new RemoveCollectRequest();
										removeCollectRequest.typedParam()
												.setCollectId(collectId);
										removeCollectRequest.send(new Callback() {
											@Override
											public void onSuccess(BasePojo response) {
												// Resetting to 0 lets the next tap add the collect
												// again.
												collectId = 0;
												handler.sendEmptyMessage(unCollectSuccessWhat);
											}

											@Override
											public void onError(Exception ex) {
												handler.sendEmptyMessage(unCollectFailWhat);
											}
										});
										collectDialog.dismiss();
									}
								});
				if (!NewGameDetailPage.this.isFinishing()) {
					collectDialog.show();
				}
			} else if (collectId == -1) {
				Toast.makeText(this, "返回数据有误", Toast.LENGTH_SHORT).show();
			} else if (collectId == 0) {
				// Not yet collected: issue type 2 with newsId; the returned collectId is stored so
				// the next tap offers removal.
				CollectIssueRequest addCollectRequest = new CollectIssueRequest();
				addCollectRequest.getRequestParam().setIssueId(newsId)
						.setIssueType(2);
				addCollectRequest.send(new Callback() {
					@Override
					public void onSuccess(BasePojo baseResponse) {
						CollectRequest response = (CollectRequest) baseResponse;
						collectId = response.collectId;
						handler.sendEmptyMessage(0);
					}

					@Override
					public void onError(Exception ex) {
						handler.sendEmptyMessage(1);
					}
				});
			}
			break;
		case R.id.second_mixed_btn:
			showShareDialog();
			break;
		}
	}

	/**
	 * Rebuilt on each remove tap; the confirm listener reads this field to dismiss it.
	 */
	ConfirmDialog collectDialog;

	@Override
	public void bindComment(JsCallback bridgeCallback) {
		commentPanel.bind(bridgeCallback);
	}

	/**
	 * Called by the web page; the id is stored as given, so a -1 here makes later taps show the
	 * error toast.
	 */
	@Override
	public void onCollectState(int collectState, long collectId) {
		this.collectId = collectId;
		if (collectState == stateIdle) {// 0
			setImageButtons(new int[] { R.drawable.go_back_selector,
					R.drawable.share_selector,
					R.drawable.floatwin_mycollect_selector });
		} else {
			setImageButtons(new int[] { R.drawable.go_back_selector,
					R.drawable.share_selector, R.drawable.collect_success });
		}
	}

	@Override
	public void showDownload(int maxPage, long packSize, long answerId,
			JsCallback bridgeCallback) {
		// Child 3 is the download panel; it is shown before binding the page's data to it.
		actionFlipper.setDisplayedChild(3);
		downloadPanel.bind(maxPage, packSize, answerId, bridgeCallback);
	}

	@Override
	public void showRating(long answerId, int i, String params,
			JsCallback bridgeCallback) {
		// Child 2 is the rating panel, bound with the page's answer id, value, params and bridge
		// callback.
		actionFlipper.setDisplayedChild(2);
		ratingPanel.bind(answerId, i, params, bridgeCallback);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shareDialog is built in onCreate, so it exists here.
		shareDialog.dismiss();
	}

	@Override
	public void updateWantPlay(int i, int fps) {
		// Forwards the page's want-play values to the bottom want-play panel.
		wantPlayPanel.update(i, fps);
	}

	@Override
	public void updateWantPlayCount(int i) {
		wantPlayPanel.setCount(i);
	}

	/**
	 * Reloads the detail page when the login state changes, so its content matches the current
	 * user.
	 */
	@Override
	protected void handleBroadcast(final Context context, final Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		if ("local.USER_STATE_CHANGE_ACTION".equals(action)) {
			detailBrowser.reloadUri();
		}
	}

}
