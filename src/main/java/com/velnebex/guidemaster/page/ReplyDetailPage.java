/*
 * Shows a reply's comment thread in a BrowserLayer, with a ViewFlipper at the bottom that switches
 * between three input sections: comment, reply-to-comment and revise. The web page's bridge calls
 * voteComment and notifyResult to pick a section, and the sections report back through handler
 * messages. handleMessage treats codes 301 and 312 as successful posts: it broadcasts the new
 * content to the question detail page, hides the input, refreshes the browser and resets the
 * sections. Code 2 reloads the page, 302 reports a failed post, and 100 opens the keyboard or asks
 * for login.
 */
package com.velnebex.guidemaster.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.ViewImageDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.page.section.CommentActions;
import com.velnebex.guidemaster.page.section.CommentSection;
import com.velnebex.guidemaster.page.section.InputSection;
import com.velnebex.guidemaster.page.section.ReplyOtherSection;
import com.velnebex.guidemaster.page.section.ReviseSection;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;

import java.io.Serializable;

public class ReplyDetailPage extends BaseActivity implements CommentListenerHost, CommentActions {
	private BrowserLayer browserLayer;
	private long replyId;
	private long askId;
	private String questionTitle;
	private int gameId;
	private String gameName;
	private int selectType;	
	
	private CommentSection commentSection;
	private JsCallback commentCallback;
	private ReplyOtherSection replyOtherSection;
	private ReviseSection reviseSection;
	private ViewImageDialog replyDialog;
	private JsCallback replyCallback;
	private GuideMasterApp app;
	private UserPojo currentUser;
	private String srcName;
	
	/**
	 * The flipper child indices are modeReply for the comment section (0), modeOther for the
	 * reply-to-comment section (1) and modeCount for the revise section (2).
	 */
	private final int modeNone = 1;
	private final int modeAsk = 3;
	private final int modeReply = 0;
	private final int modeOther = 1;
	private final int modeCount = 2;

	ViewFlipper viewFlipper;
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			// Uses no-slide animations so that jumping back to the comment section after a reload
			// does not animate.
			viewFlipper.setInAnimation(getApplicationContext(), R.anim.none_slide);
			viewFlipper.setOutAnimation(getApplicationContext(), R.anim.none_slide);
			viewFlipper.setDisplayedChild(modeReply);
			// arg1 == 1 reloads the page while keeping the message, and any other value loads the
			// start URI again.
			if (msg.arg1 == 1) {
				browserLayer.reloadWithMessage();
			} else {
				browserLayer.loadInitUri();
			}
			break;
		case 301:
			// The update broadcast is sent only after a JS success listener has been registered
			// through setOnCommentSuccessListener; hiding and refreshing happen either way.
			if (commentCallback != null) {
				app = GuideMasterApp.getInstance();
				if (app.isLoggedIn()) {
					currentUser = new UserPojo();
					app.getCurrentUser().copyTo(currentUser);
				}
				CommentRequest commentRequest = (CommentRequest) msg.obj;
				// Newlines become the two characters backslash and n before the content is
				// broadcast, so receivers get the escaped form.
				commentRequest.content = commentRequest.content.replace("\n", "\\n");
				Intent intent = new Intent("local.UPDATE_QUESTION_DETAIL_PAGE_ACTION");
				intent.putExtra("content", commentRequest.content);
				intent.putExtra("commentId", commentRequest.commentId);
				LocalBroadcastManager.getInstance(ReplyDetailPage.this).sendBroadcast(intent);
			}
			commentSection.setHide();
			viewFlipper.setDisplayedChild(modeReply);
			KeyboardUtil.hideKeyboard(this);
			// The reset is posted to the handler, so it runs after this message finishes rather
			// than inside it.
			new Thread(){
				@Override
				public void run() {
					handler.post(refreshAfterCommit);
				};
			}.start();

			Toast.makeText(this, getString(R.string.game_commit_success), Toast.LENGTH_SHORT).show();
			browserLayer.refreshPage();
			break;
		case 302:
			
			// A StatusException shows its own message, and any other failure shows the generic
			// commit-failed text.
			if(msg.obj instanceof StatusException){
				Toast.makeText(this, ((StatusException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.game_commit_fail), Toast.LENGTH_SHORT).show();
			}
			break;
	
		case 312:
			if (replyCallback != null) {
				app = GuideMasterApp.getInstance();
				if (app.isLoggedIn()) {
					currentUser = new UserPojo();
					app.getCurrentUser().copyTo(currentUser);
				}
				CommentRequest replyReponseRequest = (CommentRequest) msg.obj;
				replyReponseRequest.content = replyReponseRequest.content.replace("\n", "\\n");
				Intent intent = new Intent(
						"local.UPDATE_QUESTION_DETAIL_PAGE_REPLY_OTHER_COMMENT_ACTION");
				intent.putExtra("content", replyReponseRequest.content);
				intent.putExtra("commentId", replyReponseRequest.commentId);
				// srcName is the voteType saved by the latest voteComment call.
				intent.putExtra("srcName", srcName);
				LocalBroadcastManager.getInstance(ReplyDetailPage.this)
						.sendBroadcast(intent);
			}
			commentSection.setHide();
			viewFlipper.setDisplayedChild(modeReply);
			KeyboardUtil.hideKeyboard(this);
			new Thread(){
				@Override
				public void run() {
					handler.post(refreshAfterCommit);
				};
			}.start();

			Toast.makeText(this, getString(R.string.game_commit_success), Toast.LENGTH_SHORT).show();
			browserLayer.refreshPage();
			break;
			
		case 100:
			// Logged-in users get the soft keyboard toggled; others are sent to the login prompt
			// instead.
			if (GuideMasterApp.getInstance().isLoggedIn()) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				// 用户未登录
				PageNavigator.showLoginDialogIfNeeded(this);
			}
			break;

		default:
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn:
			this.finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The IDs are read as Serializable and cast to Long or Integer; when an extra is missing,
		// the value defaults to 0.
		Serializable s = getIntent().getSerializableExtra("replyId");
		replyId = s == null ? 0 : ((Long) s).longValue();
		
		s = getIntent().getSerializableExtra("askId");
		askId = s == null ? 0 : ((Long) s).longValue();
		questionTitle = getIntent().getStringExtra("questionTitle");
		
		s = getIntent().getSerializableExtra("gameId");
		gameId = s == null ? 0 : ((Integer)s).intValue();
		gameName = getIntent().getStringExtra("gameName");
		
		s = getIntent().getSerializableExtra("select_type");
		selectType = s == null ? 0 : ((Integer)s).intValue();
		
		browserLayer = new BrowserLayer(this, "reply-comment", handler);
		
		// The game name is preferred as the title, and the question title is used when the game
		// name is empty.
		initPageWithView(TextUtils.isEmpty(gameName)?questionTitle:gameName, browserLayer, R.drawable.go_back_selector);
		
		ViewGroup root = getBottomContent();
		
		commentSection = new CommentSection(this, root, replyId, askId, handler);
		commentSection.setData(1, askId, replyId);
		commentSection.setIsShowImageBtn(false);
		
		replyOtherSection = new ReplyOtherSection(this, root, replyId, askId, handler);
		replyOtherSection.setOnDeleteReplyContentListener(new InputSection.TextEditListener(){

			@Override
			public void onTextEdited(Editable s) {
				new Thread(){
					@Override
					public void run() {
						handler.post(refreshAfterCommit);
					};
				}.start();
				viewFlipper.setDisplayedChild(modeReply);
			}
			
		});
		reviseSection = new ReviseSection(this, root, browserLayer);
		reviseSection.setOnCommitSuccessListener(new InputSection.CommitSuccessListener() {
			@Override
			public void onCommitSuccess() {
				viewFlipper.setDisplayedChild(modeReply);
			}
		});
		// Children must be added in index order 0, 1, 2, since each addView index has to be within
		// the current child count.
		viewFlipper = new ViewFlipper(this);
		viewFlipper.addView(commentSection.getContentView(), modeReply);
		viewFlipper.addView(replyOtherSection.getContentView(), modeOther);
		viewFlipper.addView(reviseSection.getContentView(), modeCount);
		setBottomContentView(viewFlipper);
		
		app = GuideMasterApp.getInstance();
		if (app.isLoggedIn()) {
			currentUser = new UserPojo();
			app.getCurrentUser().copyTo(currentUser);
		}

		// select_type 2 shows the comment section.
		if (selectType == modeCount) {
			viewFlipper.setDisplayedChild(modeReply);
		}

		setPullRefreshViews(new View[] { browserLayer });
	}

	/**
	 * Clears the reply-to-comment input and rebinds the comment section, with its image button
	 * kept hidden.
	 */
	Runnable refreshAfterCommit = new Runnable() {
		
		@Override
		public void run() {
			replyOtherSection.clearInput();
			commentSection.bindListeners();
			commentSection.setIsShowImageBtn(false);
		}
	};
	
	
	@Override
	public void onDestroy() {
		// Dismisses the image dialog before the activity is torn down.
		if(replyDialog != null){
			replyDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void loadComments(String source, long userId, long replyId, JsCallback callback) {
		
	}

	@Override
	public void postComment(int mode, long userId, long replyId,
			long commentId, int choice, String content, JsCallback callback) {
		
	}

	@Override
	public void voteComment(long commentId, int score, String voteType,	JsCallback callback) {
		// The callback and voteType are kept for the 312 success broadcast; then the
		// reply-to-comment section is shown in that mode.
		replyCallback = callback;
		srcName = voteType;
		viewFlipper.setDisplayedChild(modeOther);
		replyOtherSection.setReplyReposeMode(commentId, score, voteType, callback);
		
	}

	@Override
	public void notifyComment(int askId, long replyId, int tagIndex) {
		// The dialog is built once, using the tagIndex from the first call; later calls reuse it.
		// The first argument to loadTagImages is 1 when the field askId equals replyId and 2
		// otherwise, and the int parameter askId is passed as the third argument.
		if(replyDialog == null){
			replyDialog = new ViewImageDialog(this, this.gameId, this.askId, tagIndex);
		}
		if (!isFinishing()) {
			replyDialog.loadTagImages(this.askId == replyId ? 1 : 2, replyId, askId);			
		}
	}

	@Override
	public void postReply(long userId, long askId, long replyId, int optionId,
			String content, JsCallback callback) {
		
	}

	@Override
	public void notifyResult(int askId, long replyId, long commentId, JsCallback callback) {
		// Switches to the revise section and passes the JS callback to it.
		viewFlipper.setDisplayedChild(modeCount);
		reviseSection.notifyResult(askId, replyId, commentId, callback);
	}

	@Override
	public void setCommentCount(int count) {
		
	}

	@Override
	public void setBottomVoteInfo(int replyType, int score, int voteType) {
		
	}

	@Override
	public void setOnCommentSuccessListener(JsCallback callback) {
		// Registers the JS callback both for the 301 broadcast check and with the comment section.
		commentCallback = callback;
		commentSection.setJsCallBack(callback);
	}
}
