/*
 * Download section whose whole content is a BrowserLayer opened on the game-down-list page; scroll
 * listening is delegated to that layer's web view.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.util.AttributeSet;

import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.webview.BrowserLayer;

public class DownloadSection extends BaseView implements VerticalScrollSource {
	public DownloadSection(final Context context) {
		super(context, new BrowserLayer(context, "game-down-list", false), true);
	}
	
	public DownloadSection(final Context context, final AttributeSet att) {
		super(context, att, new BrowserLayer(context, "game-down-list", false));
	}
	
	public DownloadSection(final Context context, final AttributeSet att,
			final int defStyle) {
		super(context, att, new BrowserLayer(context, "game-down-list", false), defStyle);
	}
	
	/**
	 * Casts the content view back to BrowserLayer, so this relies on getContentView returning the
	 * layer given to super. The listener goes to the layer's webView field.
	 */
	@Override
	public void setOnVerticalScrolledListener(final ScrollCallback listener) {
		((BrowserLayer) getContentView()).webView.setOnVerticalScrolledListener(listener);
	}
}
