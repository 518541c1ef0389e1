/*
 * Holds a single button for a downloadable file, and remembers the game id and callback from the
 * latest bind, which a tap then reports. Until bind runs, the button shows the bare label and a
 * tap does nothing. Each bind replaces both values and rewrites the label.
 */
package com.velnebex.guidemaster.page.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;

import java.text.DecimalFormat;

/**
 * The download bar a detail page shows when its web page asks (showDownload): a button with the
 * file's size whose tap answers the page's callback with the game id; the page then starts the
 * download through the bridge (startDownLoad). parent and detailLayer are not needed.
 */
public final class DownloadPanel {
	private final Context context;
	private final Button downloadButton;
	private JsCallback callback;
	private int gameId;

	public DownloadPanel(Context context, ViewGroup parent, BrowserLayer detailLayer) {
		this.context = context;
		downloadButton = new Button(context);
		downloadButton.setText(R.string.control_download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before any bind are ignored, because callback is still null.
				if (callback != null) {
					callback.callback(gameId);
				}
			}
		});
	}

	public View getView() {
		return downloadButton;
	}

	/**
	 * fileSize is in bytes: 5,242,880 shows as "5.00M". issueId is the page's own and not needed.
	 */
	public void bind(int gameId, long fileSize, long issueId, JsCallback callback) {
		this.gameId = gameId;
		this.callback = callback;
		// Bytes are divided twice by 1024 as floats and shown with two decimals: 1,572,864 gives
		// "1.50M" and 0 gives "0.00M".
		downloadButton.setText(context.getString(R.string.control_download) + " "
				+ new DecimalFormat("#0.00").format(fileSize / 1024.0F / 1024.0F) + "M");
	}
}
