/*
 * Builds the bottom bar of a page where a user either types a comment or taps a like count. Typing
 * swaps the like label for a send button. Sending posts a CommentIssueRequest, and tapping the
 * label posts a VoteIssueRequest. Each callback posts a code to the handler, so handleMessage
 * shows a toast, closes the loading dialog and, after a successful comment, sends a local
 * broadcast. setBottomVoteInfo seeds the count and vote state that the like tap builds on.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.request.CommentIssueRequest;
import com.velnebex.guidemaster.io.remote.promise.request.VoteIssueRequest;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.page.dialog.LoadingDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;

/**
 * 底部功能区域的视图
 */
public class BottomFunctionSection extends BaseView {

	private EditText contentEdit;
	private TextView praiseText;
	private Button sendButton;
	/**
	 * -1 means no count has been shown yet, so the first showPraiseCount call with any other count
	 * rewrites the label.
	 */
	private int likeCount = -1;
	/**
	 * praiseState and initialVoteState hold values from this set, and stateVoted marks the like as
	 * already given.
	 */
	private final int stateNone = 0, stateInvalid = -1, stateVoted = 1;
	private final int stateDefault = 0, stateActive = 1;
	private final int stateClosed = 0, stateLimit = 3, stateMax = 4;
	int viewMode = 0;
	// 点赞初始状态、当前的状态
	private int initialVoteState, praiseState;
	private int praiseFlag;
	private LoadingDialog loadingDialog;
	// 评论类型、点赞类型、游戏ID
	private int commentIssueType, praiseIssueType, gameId;
	// 问题所属ID、问题ID
	private long issueId, questionId;
	
	/**
	 * commentType goes into comment requests and the success broadcast, praiseType goes into vote
	 * requests, and hashId becomes the issueId for both; clicks on the send button and like label
	 * are routed to onClick.
	 */
	public BottomFunctionSection(Context context, ViewGroup viewGroup, int commentType, int praiseType, long hashId, int gameId) {
		super(context, R.layout.item_bottom_function, viewGroup);
		this.commentIssueType = commentType;
		this.issueId = hashId;
		this.gameId = gameId;
		this.praiseIssueType = praiseType;
		contentEdit = (EditText)getContentView().findViewById(R.id.content_edit);
		praiseText = (TextView)getContentView().findViewById(R.id.praise_text);
		sendButton = (Button)getContentView().findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);
		praiseText.setOnClickListener(this);
		contentEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean isLogging = true;
				// Keeps the parent from stealing the gesture; on finger lift, a logged-out user
				// gets the login dialog and returning true consumes the event before the field
				// handles it, while a logged-in user gets parent interception restored and normal
				// handling.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:    
						if (!GuideMasterApp.getInstance().isLoggedIn()) {
							PageNavigator.showLoginDialogIfNeeded(getContext());
							isLogging = true;
						} else {
							isLogging = false;
						}
						if(!isLogging) {
							view.getParent().requestDisallowInterceptTouchEvent(false);    
						} else {
							return isLogging;
						}
						break;    
				}
				return false;
			}
		});
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// Any text hides the like label and shows send; empty text restores the label, and
				// send becomes INVISIBLE rather than GONE so it keeps its layout space.
				if(s.length()  > 0){
					praiseText.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
				}else{
					praiseText.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.INVISIBLE);
				}
				// Send is enabled only from three characters, e.g. "ab" leaves it disabled and
				// "abc" enables it.
				if(s.length() >= 3) {
					sendButton.setEnabled(true);
				} else {
					sendButton.setEnabled(false);
				}
			}
		});
	}
	/**
	 * 评论类型和点赞类型均为0
	 * @param context
	 * @param viewGroup
	 * @param hashId
	 * @param gameId
	 */
	public BottomFunctionSection(Context context, ViewGroup viewGroup, long hashId, int gameId) {
		// Both the comment type and the like type are passed as 0.
		this(context, viewGroup, 0, 0, hashId, gameId);
	}
	/**
	 * 显示点赞数
	 * @param count
	 */
	private void showPraiseCount(int count) {
		// The color follows the vote state on every call, but the text is rewritten only when the
		// count differs from the one last shown.
		if (praiseState == stateVoted) {
			praiseText.setTextColor(getContext().getResources().getColor(R.color.top_nav_bg_color));
		} else {
			praiseText.setTextColor(getResources().getColor(R.color.bottom_function_text_color));
		}
		if (count != likeCount) {
			// Counts above 9999 are shown in units of ten thousand rounded down: 25300 / 10000
			// gives 2 by integer division, followed by the ten-thousand suffix string.
			if(count > 9999) {
				int praiseCount = (int)Math.floor(count / 10000);
				String praiseStr = getContext().getString(R.string.control_like, praiseCount);
				praiseStr += getContext().getString(R.string.ten_thousand);
				praiseText.setText(praiseStr);
			} else {
				praiseText.setText(getContext().getString(R.string.control_like, count));
			}
			likeCount = count;
		}
	}
	/**
	 * 关闭进度条
	 */
	public final void dismissDialog() {
		// Does nothing when no dialog exists yet or it is already closed, so the callbacks and
		// handleMessage can both call it.
		if (null != loadingDialog && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		// 1/0：点赞成功/失败，301/302：评论成功/失败
		switch (msg.what) {
			// The toast codes come from the vote and comment callbacks in onClick; the message is
			// always reported as not handled by returning false.
			case 1:
				Toast.makeText(getContext(), getContext().getString(R.string.game_vote_success), Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(getContext(), getContext().getString(R.string.game_vote_fail), Toast.LENGTH_SHORT).show();
				break;
			case 301:
				Toast.makeText(getContext(), getContext().getString(R.string.game_commit_success), Toast.LENGTH_SHORT).show();
				if(loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The broadcast carries the comment type and issue id for listeners registered on
				// this action.
				Intent intent = new Intent("local.COMMENT_SUCCESS_ACTION");
				intent.putExtra("issueType", this.commentIssueType);
				intent.putExtra("issueId", this.issueId);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				break;
			case 302:
				Toast.makeText(getContext(), getContext().getString(R.string.game_commit_fail), Toast.LENGTH_SHORT).show();
				if(loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// 评论
			case R.id.send_btn:
				// The dialog is created once and reused for later sends.
				if(loadingDialog == null) {
					loadingDialog = new LoadingDialog(getContext(), true, (byte) 0);
				}
				loadingDialog.show();
				// The text is captured before clearing the field; clearing fires afterTextChanged,
				// which hides send and shows the like label again.
				final String content = contentEdit.getText().toString();
				contentEdit.setText("");
				CommentIssueRequest commentRequest = new CommentIssueRequest();
				commentRequest.getRequestParam().setIssueType(commentIssueType).setIssueId(issueId)
				.setGameId(gameId).setComment(content);
				commentRequest.send(new Callback() {
					@Override
					public void onSuccess(BasePojo response) {
						// The sent text is attached to the response and passed as msg.obj, though
						// handleMessage reads only msg.what.
						CommentRequest commentRequest = (CommentRequest) response;
						Message msg = new Message();
						msg.what = 301;
						commentRequest.content = content;
						msg.obj = commentRequest;
						handler.sendMessage(msg);
						dismissDialog();
					}
					/**
					 * 错误通知
					 */
					@Override
					public void onError(Exception obj) {
						Message msg = new Message();
						msg.what = 302;
						msg.obj = obj;
						handler.sendMessage(msg);
						dismissDialog();
					}
				});
			break;
			case R.id.praise_text:
				boolean isLogging = false;
				// When logged out, the tap only shows the login dialog.
				if (!GuideMasterApp.getInstance().isLoggedIn()) {
					PageNavigator.showLoginDialogIfNeeded(getContext());
					isLogging = true;
				}
				if (!isLogging) {
					int count = likeCount;
					int flag = praiseFlag;
					// A second tap after voting shows a toast and sends nothing.
					if (praiseState == stateVoted) {
						Toast.makeText(getContext(), getContext().getString(R.string.state_had_praise), Toast.LENGTH_SHORT).show();
						break;
					}
					int oldState = praiseState;
					// The count and state change locally before the server answers, and the
					// request goes out only if the new state differs from the one given to
					// setBottomVoteInfo.
					count ++;
					praiseState = stateVoted;
					if(praiseState != initialVoteState) {
						VoteIssueRequest voteRequest = new VoteIssueRequest();
						voteRequest.getRequestParam().setIssueId(issueId).setIssueType(praiseIssueType).setGameId(gameId)
						.setQuestionId(questionId).setVote(praiseState);
						voteRequest.send(new Callback() {
							@Override
							public void onSuccess(BasePojo response) {
								handler.sendEmptyMessage(1);
							}
							/**
							 * 错误通知
							 */
							@Override
							public void onError(Exception e) {
								handler.sendEmptyMessage(0);
							}
						});
					}
					// E.g. a shown count of 41 becomes 42 in the voted color.
					showPraiseCount(count);
				}
				break;
		}
	}
	
	/**
	 * 底部赞同按钮信息
	 * @param count :点赞数
	 * @param produceState :点赞状态
	 */
	public void setBottomVoteInfo(int count, int downPraiseCount,int produceState) {
		// Setting both fields makes the next tap compare against the state supplied here.
		initialVoteState = produceState;
		praiseState = produceState;
		showPraiseCount(count);
	}
}
