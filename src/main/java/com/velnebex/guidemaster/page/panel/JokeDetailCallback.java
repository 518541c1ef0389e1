/*
 * Lists the calls that a detail page's web content can make on that page; an implementation routes
 * each one to the panel it concerns.
 */
package com.velnebex.guidemaster.page.panel;

import com.velnebex.guidemaster.webview.bridge.JsCallback;

/**
 * What a detail page with panels (JokeDetailPage, NewGameDetailPage) offers its web pages: each
 * call hands a panel what the page asked for.
 */
public interface JokeDetailCallback {
	/** The comment page's callback, answered when a comment is posted. */
	void bindComment(JsCallback callback);

	/** collectState 0 means not collected; collectId is the user's collect of the page's issue. */
	void onCollectState(int collectState, long collectId);

	/**
	 * Same arguments, in the same order, as DownloadPanel.bind.
	 */
	void showDownload(int gameId, long fileSize, long issueId, JsCallback callback);

	/**
	 * Same arguments, in the same order, as FavoritePanel.bind.
	 */
	void showRating(long answerId, int gameId, String type, JsCallback callback);

	/**
	 * Same arguments as PraisePanel.update, where state 1 marks that the user already voted.
	 */
	void updateWantPlay(int state, int count);

	void updateWantPlayCount(int count);
}
