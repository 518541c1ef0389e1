/*
 * Guide section whose content is a BrowserLayer on the gameNews page. The host can resume or pause
 * the layer, and scroll listening is handed to the layer's web view.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class GuideSection extends BaseView implements VerticalScrollSource {

	public GuideSection(final Context context) {
		// Unlike the other two constructors, this one passes true as a third argument to the base
		// class.
		super(context, new BrowserLayer(context, "gameNews", false), true);
	}

	public GuideSection(final Context context, final AttributeSet att) {
		super(context, att, new BrowserLayer(context, "gameNews", false));
	}

	public GuideSection(final Context context, final AttributeSet att,
			final int defStyle) {
		super(context, att, new BrowserLayer(context, "gameNews", false), defStyle);
	}

	/**
	 * Both hooks skip a null content view. Resume calls refreshPage and pause calls reloadUri.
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

	@Override
	public void setOnVerticalScrolledListener(final ScrollCallback listener) {
		((BrowserLayer) getContentView()).webView.setOnVerticalScrolledListener(listener);
	}
}
