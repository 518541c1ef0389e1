/*
 * Feeds a ListView of apps. Each row shows the icon, name, category, size in megabytes and
 * version, plus a download button. The button's label and enabled state come from DownloadService,
 * the installed packages and an APK file on disk. Rows reuse inflated views through an
 * AppViewHolder kept in the view's tag. Tapping the button logs an analytics event and starts a
 * download; tapping elsewhere in the row logs an event and opens the detail page. setApps only
 * replaces the list and does not call notifyDataSetChanged.
 */
package com.velnebex.guidemaster.page.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.page.AppDetailPage;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.util.AppPackages;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class AppListAdapter extends BaseAdapter {

	/**
	 * Picks the analytics event name in both click handlers: 1 logs under "box_list" and any other
	 * value logs under "game_list".
	 */
	private final int listType;
	// 图标大小
	private final int iconSize = DisplayUtil.dpToPx(GuideMasterApp
			.getInstance(), 60);
	/**
	 * Backing list read by every adapter method. The constructor stores the caller's own list
	 * object, so later changes the caller makes to it are seen at the next getCount or getView.
	 */
	private ArrayList<AppPojo> apps;

	private final LayoutInflater inflater;

	/**
	 * When nonzero, the row at index lastPosition - 1 gets extra bottom padding; 0 gives no row
	 * that padding.
	 */
	private int lastPosition;

	private Context context;

	public AppListAdapter(Context context, ArrayList<AppPojo> apps, int listType) {
		this.inflater = LayoutInflater.from(context);
		this.apps = apps;
		this.context = context;
		this.listType = listType;
	}

	public final void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
	}

	public final void setApps(ArrayList<AppPojo> apps) {
		this.apps = apps;
	}

	@Override
	public final int getCount() {
		return this.apps.size();
	}

	@Override
	public final Object getItem(int position) {
		return this.apps.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Uses the app's own id as the row id instead of the position.
		return this.apps.get(position).id;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder viewHolder;
		// A null convertView means there is no recycled row. The row is inflated once, and its
		// child views are cached in a holder stored as the tag so that recycled rows skip
		// findViewById.
		if (convertView == null) {
			viewHolder = new AppViewHolder();
			convertView = this.inflater
					.inflate(R.layout.item_download_list, null);
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.banner_image);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.title_textView);
			viewHolder.type = (TextView) convertView
					.findViewById(R.id.type_textView);
			viewHolder.size = (TextView) convertView
					.findViewById(R.id.size_textView);
			viewHolder.version = (TextView) convertView
					.findViewById(R.id.version_textView);
			viewHolder.button = (Button) convertView
					.findViewById(R.id.download_button);
			viewHolder.layout = (LinearLayout) convertView
					.findViewById(R.id.item_layout);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AppViewHolder) convertView.getTag();
		}
		// Every field, button state and listener is rebound on each call, because a recycled view
		// still carries the previous app's values.
		final AppPojo app = this.apps.get(position);
		ImageLoader.getInstance().display(app.iconUrl, viewHolder.icon,
				this.iconSize, this.iconSize);
		viewHolder.title.setText(app.appName);
		// Converts bytes to megabytes with two decimals: 5,767,168 / 1,048,576 = 5.5, shown as
		// "5.50M".
		float tempSize = app.fileSize.longValue() / (float) (1024 * 1024);
		String size = String.valueOf(String.format("%.2f", tempSize));
		viewHolder.type.setText(app.appCate);
        viewHolder.size.setText(size + "M");
		viewHolder.version.setText("V" + app.versionName);

		// Any active, paused or queued download disables the button and labels it as downloading.
		// The installed package and the APK file are checked only when none of these applies.
		if (DownloadService.isDownloading(app.id)
				|| DownloadService.isPaused(app.id)
				|| DownloadService.isWaiting(app.id)) {
			viewHolder.button.setEnabled(false);
			viewHolder.button.setText(this.context
					.getString(R.string.download_downloading));
		} else {
			// The expected APK path is APP_DIR followed by the app name and ".apk", so appName
			// "Foo" gives APP_DIR + "Foo.apk".
			File apk = new File(AppDetailPage.APP_DIR + app.appName + ".apk");

			// The checks run in order: an installed package takes priority over a downloaded APK.
			// The button stays enabled only when neither applies.
			if (AppPackages.isPackageInstalled(this.context, app.packageName)) {
				viewHolder.button.setEnabled(false);
				viewHolder.button.setText(this.context
						.getString(R.string.download_install));
			} else if (AppPackages.isValidApkFile(this.context, apk)) {
				viewHolder.button.setEnabled(false);
				viewHolder.button.setText(this.context
						.getString(R.string.download_downloaded));
			} else {
				viewHolder.button.setEnabled(true);
				viewHolder.button.setText(this.context
						.getString(R.string.control_download));
			}

		}

		final AppViewHolder finalViewHolder = viewHolder;
		// The listener is replaced on every bind, so on a recycled view it captures the current
		// app rather than the one shown before.
		viewHolder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                if (AppListAdapter.this.listType == 1) {
                    map.put("type", "down");
                    MobclickAgent.onEvent(AppListAdapter.this.context, "box_list", map);
                } else {

                    map.put("type", "down");
                    MobclickAgent.onEvent(AppListAdapter.this.context, "game_list", map);
                }
				// The click disables the button and shows the downloading label at once, before
				// the service is asked to start, so the row gives feedback before the next getView
				// reads the service state.
				if (v.getId() == finalViewHolder.button.getId()) {
					finalViewHolder.button.setEnabled(false);
					finalViewHolder.button.setText(AppListAdapter.this.context
							.getString(R.string.download_downloading));
					DownloadService
							.startDownload(AppListAdapter.this.context,
							app.id.intValue(), app.appName, app.downUrl,
							app.iconUrl);
				}
			}
		});

		viewHolder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                if (AppListAdapter.this.listType == 1) {
                    map.put("type", "detail");
                    MobclickAgent.onEvent(AppListAdapter.this.context, "box_list", map);
                } else {
                    map.put("type", "detail");
                    MobclickAgent.onEvent(AppListAdapter.this.context, "game_list", map);
                }
                PageNavigator.openAppDetail(AppListAdapter.this.context, app);
			}
		});

		// Only row lastPosition - 1 is padded; with lastPosition 10, row 9 gets the dimension
		// resource as bottom padding. Every other row is reset to 0 because recycled views keep
		// the padding they had before.
		if (this.lastPosition != 0 && position == this.lastPosition - 1) {
			convertView.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen.download_list_margin_top_offset));
		} else {
			convertView.setPadding(0, 0, 0, 0);
		}
		return convertView;
	}

	/**
	 * Holds a row's child views. It is created once per inflated row and kept in the row's tag.
	 */
	static final class AppViewHolder {
		ImageView icon;
		TextView title;
		TextView size;
		TextView version;
		Button button;
		LinearLayout layout;
		TextView type;
	}
}
