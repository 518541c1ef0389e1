/*
 * Forum section whose content is a BrowserLayer on the forums page. It offers hooks the host can
 * call to resume or pause that layer, and it relays a scroll listener to the layer's web view.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class ForumSection extends BaseView implements VerticalScrollSource {

	public ForumSection(final Context context, final AttributeSet att) {
		super(context, att, new BrowserLayer(context, "forums", false));
	}

	public ForumSection(final Context context, final AttributeSet att,
			final int defStyle) {
		super(context, att, new BrowserLayer(context, "forums", false), defStyle);
	}

	/**
	 * Both hooks skip a null content view. Resume calls refreshPage, while pause calls reloadUri
	 * on the same layer.
	 */
	public final void resumeWebView() {
		final View content = getContentView();
		if (content != null) {
			((BrowserLayer) content).refreshPage();
		}
	}

	public final void pauseWebView() {
		final View content = getContentView();
		if (content != null) {
			((BrowserLayer) content).reloadUri();
		}
	}
	
	/**
	 * Uses the same cast as the hooks, but without their null check.
	 */
	@Override
	public void setOnVerticalScrolledListener(final ScrollCallback listener) {
		((BrowserLayer) getContentView()).webView
				.setOnVerticalScrolledListener(listener);
	}
}
