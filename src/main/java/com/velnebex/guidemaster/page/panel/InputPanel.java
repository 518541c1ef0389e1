/*
 * Lays out a stretching text box beside a send button, and posts the trimmed text through
 * CommentIssueRequest when the button is pressed. issueType and issueId are fixed at construction;
 * parentCommentId, gameId and callback are package fields that the wrapping panels set before the
 * user sends. Both outcomes of the request are moved to the main thread with ThreadUtil.runOnMain
 * before they touch views. Success clears the box, hides the keyboard and reports to the callback;
 * failure only shows a toast and keeps the text.
 */
package com.velnebex.guidemaster.page.panel;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.request.CommentIssueRequest;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.velnebex.guidemaster.webview.bridge.JsCallback;

/**
 * A text box with a send button, the body of the comment and rating panels: the text is posted as
 * a comment on the issue (under parentCommentId when set), and a bound callback of the web page
 * gets the new comment's id and text.
 */
public final class InputPanel extends LinearLayout implements View.OnClickListener {
	final EditText edit;
	private final int issueType;
	private final long issueId;
	long parentCommentId;
	int gameId;
	JsCallback callback;

	InputPanel(Context context, int issueType, long issueId) {
		super(context);
		this.issueType = issueType;
		this.issueId = issueId;
		edit = new EditText(context);
		// Width 0 with weight 1 lets the box take all the width the button leaves.
		addView(edit, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button sendButton = new Button(context);
		sendButton.setText(R.string.control_submit);
		sendButton.setOnClickListener(this);
		addView(sendButton);
	}

	/**
	 * Takes the keyboard and the focus from the text box.
	 */
	public void hide() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		edit.clearFocus();
	}

	@Override
	public void onClick(View v) {
		// Trimmed, so input made only of spaces counts as empty.
		final String text = edit.getText().toString().trim();
		// The login check runs first: if it shows a dialog, nothing is sent even when there is
		// text. Empty text is dropped without a message.
		if (PageNavigator.showLoginDialogIfNeeded(getContext()) || text.length() == 0) {
			return;
		}
		CommentIssueRequest request = new CommentIssueRequest();
		// parentCommentId and gameId are sent as 0 when no panel has set them.
		request.getRequestParam().setIssueType(issueType).setIssueId(issueId).setGameId(gameId)
				.setParentCommentId(parentCommentId).setComment(text);
		request.send(new Callback() {
			@Override
			public void onSuccess(final BasePojo result) {
				ThreadUtil.runOnMain(new Runnable() {
					@Override
					public void run() {
						edit.setText("");
						hide();
						Toast.makeText(getContext(), R.string.game_commit_success, Toast.LENGTH_SHORT).show();
						if (callback != null) {
							// The result is cast to CommentRequest to read the id of the new
							// comment. text is the trimmed text captured before sending, not what
							// the box holds now.
							callback.callback(((CommentRequest) result).commentId, text);
						}
					}
				});
			}

			@Override
			public void onError(Exception e) {
				ThreadUtil.runOnMain(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), R.string.game_commit_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
