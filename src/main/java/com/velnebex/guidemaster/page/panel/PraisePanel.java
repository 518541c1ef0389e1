/*
 * Builds a two-button row: a vote button labelled with label and the count, and a comments button
 * that only sends message 102 to the page's handler. The count and whether the user already voted
 * are held in the panel. They are set from outside through update or setCount, and locally after a
 * successful vote. A vote first needs a logged-in user and refuses a second vote with a toast. A
 * successful request adds one to the shown count and marks the panel voted; a failure leaves both
 * as they were.
 */
package com.velnebex.guidemaster.page.panel;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.request.VoteIssueRequest;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.ThreadUtil;

/**
 * The bottom bar of a detail page: a praise (or want-to-play) button with its count, which votes
 * for the page's issue once, and a comments button that asks the page (message 102) to show its
 * comments. parent is taken as the page passes it and not needed.
 */
public final class PraisePanel {
	private final Context context;
	private final String label;
	private final LinearLayout view;
	private final Button praiseButton;
	/**
	 * The count last shown; a successful vote adds one to it rather than fetching a new total.
	 */
	private int count;
	/**
	 * Only update sets this, so setCount alone never changes whether a vote is allowed.
	 */
	private boolean praised;

	public PraisePanel(Context context, ViewGroup parent, final Handler pageHandler, final int issueType,
			final long issueId, String label) {
		this.context = context;
		this.label = label;
		view = new LinearLayout(context);
		praiseButton = new Button(context);
		praiseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vote(issueType, issueId);
			}
		});
		// Both buttons take width 0 with weight 1, so they split the row evenly.
		view.addView(praiseButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button commentButton = new Button(context);
		commentButton.setText(R.string.notice_tab_comment);
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageHandler.sendEmptyMessage(102);
			}
		});
		view.addView(commentButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// Shows the label followed by 0 until the page reports the real count.
		setCount(0);
	}

	public View getView() {
		return view;
	}

	/**
	 * state 1 means this user has already voted.
	 */
	public void update(int state, int count) {
		// Any state other than 1, such as 0, allows a vote.
		praised = state == 1;
		setCount(count);
	}

	public void setCount(int count) {
		this.count = count;
		// With label "Like" and count 12, the button reads "Like 12".
		praiseButton.setText(label + " " + count);
	}

	private void vote(int issueType, long issueId) {
		if (PageNavigator.showLoginDialogIfNeeded(context)) {
			return;
		}
		// Only the state held here is checked; the server is not asked.
		if (praised) {
			Toast.makeText(context, R.string.state_had_praise, Toast.LENGTH_SHORT).show();
			return;
		}
		VoteIssueRequest request = new VoteIssueRequest();
		request.getRequestParam().setIssueType(issueType).setIssueId(issueId).setVote(1);
		request.send(new Callback() {
			@Override
			public void onSuccess(BasePojo result) {
				ThreadUtil.runOnMain(new Runnable() {
					@Override
					public void run() {
						// count is read when the answer arrives, so the reply builds on whatever
						// was shown last: 12 becomes 13.
						update(1, count + 1);
						Toast.makeText(context, R.string.game_vote_success, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onError(Exception e) {
				ThreadUtil.runOnMain(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.game_vote_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
