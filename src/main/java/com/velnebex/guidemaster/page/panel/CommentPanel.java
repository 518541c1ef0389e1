/*
 * Wraps an InputPanel aimed at the page's issue, with no parent comment or game id set, and
 * exposes its text box so the page can reach it. The page adds getView to its layout and passes
 * the web page's callback through bind; until then, comments post with no one answered.
 */
package com.velnebex.guidemaster.page.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;

/**
 * The comment bar of a detail page: what is typed is posted as a comment on the page's issue. The
 * page's bottom bar (parent) and detail layer are taken as the page passes them; the panel needs
 * neither.
 */
public final class CommentPanel {
	public final InputPanel inputPanel;
	public final EditText inputEdit;

	public CommentPanel(Context context, ViewGroup parent, int issueType, long issueId, BrowserLayer detailLayer) {
		inputPanel = new InputPanel(context, issueType, issueId);
		inputEdit = inputPanel.edit;
	}

	public View getView() {
		return inputPanel;
	}

	/**
	 * The comment page's callback, answered with each comment posted here.
	 */
	public void bind(JsCallback callback) {
		inputPanel.callback = callback;
	}
}
