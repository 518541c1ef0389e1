/*
 * Wraps an InputPanel for the page's issue and lets bind retarget it. Each call sets the parent
 * comment, game id and callback that the next send will use, replacing those from the previous
 * bind. Before any bind, the parent comment id and game id are 0 and no callback is answered.
 */
package com.velnebex.guidemaster.page.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;

/**
 * The rating bar a detail page shows for one answer when its web page asks (showRating): what is
 * typed is posted as a comment on that answer of the page's issue, and the page's callback gets
 * the new comment. parent and detailLayer are taken as the page passes them and not needed.
 */
public final class FavoritePanel {
	public final InputPanel inputPanel;

	public FavoritePanel(Context context, ViewGroup parent, int issueType, long issueId, BrowserLayer detailLayer) {
		inputPanel = new InputPanel(context, issueType, issueId);
	}

	public View getView() {
		return inputPanel;
	}

	/**
	 * Aims the bar at answerId of game gameId. type is the web page's kind of answer and is not
	 * sent.
	 */
	public void bind(long answerId, int gameId, String type, JsCallback callback) {
		inputPanel.parentCommentId = answerId;
		inputPanel.gameId = gameId;
		inputPanel.callback = callback;
	}
}
