/*
 * Renders the download manager list. Each row shows an icon, a name, a progress bar and a control
 * button whose label, colour and action follow the record's status and whether DownloadService
 * holds an entry for the id. In edit mode rows show checkboxes, and their states are kept by
 * position in checkedStates; binding any row in normal mode clears the whole map. getView records
 * each game id's position so that getPositionForId can map an id to a row. showCompleted,
 * showFailed, updateControlText and DownloadViewHolder.setProgress let callers update a visible
 * row directly. A tap on the control either broadcasts to the service, enqueues the record or
 * starts a new download.
 */
package com.velnebex.guidemaster.page.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.ui.widget.ScaleCheckButton;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 下载列表adapter
 */
public final class DownloadManageAdapter extends BaseAdapter {
	// 当前模式
	private boolean editMode;
	private Context context;
	private ArrayList<DownloadInfo> downloads;
	// 选中状态存储
	private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
	// 图标大小
	private final int iconSize = DisplayUtil.dpToPx(GuideMasterApp
			.getInstance(), 60);
	private final LayoutInflater inflater;
	/**
	 * Maps info.getGameId() to the position it was last bound at. Only ids already bound through
	 * getView are present.
	 */
	private final HashMap<Integer, Integer> positionIds;

	/**
	 * 构造器
	 */
	public DownloadManageAdapter(Context context,
			ArrayList<DownloadInfo> downloads) {
		this.context = context;
		this.downloads = downloads;
		this.inflater = LayoutInflater.from(context);
		// Filled only inside getView, so ids of rows that have not been shown yet stay absent.
		this.positionIds = new HashMap<Integer, Integer>();
	}

	/**
	 * Returns -1 for an id that no row has been bound with. Otherwise it returns the position from
	 * the most recent bind, which does not follow later list changes until the row is bound again.
	 */
	public final int getPositionForId(int id) {
		return (this.positionIds.get(Integer.valueOf(id)) == null)
				? -1
				: this.positionIds.get(Integer.valueOf(id)).intValue();
	}

	/**
	 * 更新完成状态
	 */
	public final void showCompleted(DownloadViewHolder downloadViewHolder) {
		// Edit mode hides the button with GONE. Normal mode uses INVISIBLE, so the button keeps
		// its space in the row.
		if (this.editMode) {
			downloadViewHolder.controlButton.setVisibility(View.GONE);
		} else {
			downloadViewHolder.controlButton.setVisibility(View.INVISIBLE);
		}
		downloadViewHolder.progressBar.setProgress(100);
		downloadViewHolder.state.setText(this.context
				.getString(R.string.download_complete));
		downloadViewHolder.state.setVisibility(View.VISIBLE);
	}

	/**
	 * 更新开始下载状态
	 */
	public final void updateControlText(
			DownloadViewHolder downloadViewHolder, int id) {
		// Shows the pause label only while the service reports the id as downloading. Every other
		// state shows the restart label.
		if (DownloadService.isDownloading(id)) {
			downloadViewHolder.controlButton.setText(this.context
					.getString(R.string.control_pause));
		} else {
			downloadViewHolder.controlButton.setText(this.context
					.getString(R.string.control_restart));
		}
	}

	/**
	 * 设置列表
	 */
	public final void setDownloads(ArrayList<DownloadInfo> downloads) {
		this.downloads = downloads;
		this.notifyDataSetChanged();
	}

	/**
	 * 设置是否为编辑模式
	 */
	public final void setEditMode(boolean editMode) {
		this.editMode = editMode;
		this.notifyDataSetChanged();
	}

	public final boolean isEditMode() {
		return this.editMode;
	}

	/**
	 * 获取选中状态
	 */
	public final boolean isChecked(int position) {
		// A position that has never been toggled reads as unchecked.
		return (this.checkedStates.get(Integer.valueOf(position))== null)
				? false
				: this.checkedStates.get(Integer.valueOf(position))
						.booleanValue();
	}

	@Override
	public final int getCount() {
		return this.downloads.size();
	}

	@Override
	public final Object getItem(int position) {
		return this.downloads.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {
		final DownloadInfo info = this.downloads.get(position);
		DownloadViewHolder downloadViewHolder;
		if (convertView == null) {
			downloadViewHolder = new DownloadViewHolder();
			convertView = this.inflater.inflate(R.layout.item_download_manage,
					null);
			downloadViewHolder.checkBox = (ScaleCheckButton) convertView
					.findViewById(R.id.select_check);
			downloadViewHolder.icon = (ImageView) convertView
					.findViewById(R.id.icon_image);
			downloadViewHolder.title = (TextView) convertView
					.findViewById(R.id.title_text);
			downloadViewHolder.state = (TextView) convertView
					.findViewById(R.id.state_text);
			downloadViewHolder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.download_progressBar);
			downloadViewHolder.controlButton = (Button) convertView
					.findViewById(R.id.control_btn);
			convertView.setTag(downloadViewHolder);
		} else {
			downloadViewHolder = (DownloadViewHolder) convertView.getTag();
		}
		// Overwrites the entry on every bind. The map keeps the latest position for each id and
		// never removes ids.
		this.positionIds.put(info.getGameId(), position);
		// The listener is attached before the setChecked calls below, so it also records changes
		// made in code. In normal mode, setChecked(false) after clear() stores false for this
		// position whenever the box had been checked.
		downloadViewHolder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						DownloadManageAdapter.this.checkedStates.put(position, Boolean.valueOf(isChecked));
					}
				});
		ImageLoader.getInstance().displayRotated(info.getIconUrl(),
				downloadViewHolder.icon, this.iconSize,
				this.context.getResources().getDrawable(
						R.drawable.default_pic));
		downloadViewHolder.title.setText(info.getApkName());
		// Computes the percent from sizes: 3,000 of 12,000 gives 0.25 * 100 = 25. A zero total
		// shows 0 instead of dividing.
		if (info.getTotalSize() != 0) {
			downloadViewHolder.progressBar
					.setProgress((int) (info.getCurrentSize()
							/ (float) info.getTotalSize() * 100));
		} else {
			downloadViewHolder.progressBar.setProgress(0);
		}

		// Restores the default visibility, blue background and text colour on each bind, because
		// showFailed and showCompleted change them and recycled views keep those changes.
		downloadViewHolder.controlButton.setVisibility(View.VISIBLE);
		downloadViewHolder.state.setVisibility(View.GONE);
		downloadViewHolder.controlButton.setBackgroundResource(R.drawable.bg_border_blue_selector);
		downloadViewHolder.controlButton.setTextColor(this.context.getResources().getColorStateList(R.drawable.blue_text_color_selector));
		// Statuses 20 and 22 show pause only while the service holds a download for the id. Status
		// 21 shows restart, 23 takes the failed style through showFailed, 24 takes the completed
		// style through showCompleted, and any other status shows restart.
		switch (info.getStatus()) {
			case 20 :
			case 22 :
				if (DownloadService.hasDownload(info.getGameId())) {
					downloadViewHolder.controlButton.setText(this.context
							.getString(R.string.control_pause));
				} else {
					downloadViewHolder.controlButton.setText(this.context
							.getString(R.string.control_restart));
				}
				break;

			case 21 :
				downloadViewHolder.controlButton.setText(this.context
						.getString(R.string.control_restart));
				break;
            case 23:
                this.showFailed(downloadViewHolder);
                break;
            case 24:
                this.showCompleted(downloadViewHolder);
                break;
			default :
				downloadViewHolder.controlButton.setText(this.context
						.getString(R.string.control_restart));
		}

		final DownloadViewHolder finalDownloadViewHolder = downloadViewHolder;
		downloadViewHolder.controlButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// The label switches right away to the opposite action, based on the
						// record's status at click time. For status 23 the blue style that
						// showFailed replaced is also restored.
						if (info.getStatus() == 20 ||
								info.getStatus() == 22) {
                            MobclickAgent.onEvent(context, "dmanager_stop");
							finalDownloadViewHolder.controlButton
									.setText(context.getString(R.string.control_restart));
                        } else if (info.getStatus() == 21) {
                            MobclickAgent.onEvent(context, "dmanager_continue");
							finalDownloadViewHolder.controlButton
									.setText(context.getString(R.string.control_pause));
                        } else if (info.getStatus() == 23) {
                            MobclickAgent.onEvent(context, "dmanager_restart");
                            finalDownloadViewHolder.controlButton
                                    .setText(context.getString(R.string.control_pause));
                            finalDownloadViewHolder.state.setVisibility(View.GONE);
                            finalDownloadViewHolder.controlButton.setBackgroundResource(R.drawable.bg_border_blue_selector);
                            finalDownloadViewHolder.controlButton.setTextColor(context.getResources().getColorStateList(R.drawable.blue_text_color_selector));
                        }

						// If the service already holds this id, the tap is sent as a local
						// broadcast carrying flag 13 and the id. Otherwise, status 21 enqueues the
						// stored record, and every other status starts a new download from the
						// record's URL and names.
						if (DownloadService.hasDownload(info.getGameId())) {
							Intent intent = new Intent("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
							intent.putExtra("flag", 13);
							intent.putExtra("id", info.getGameId());
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						} else if (info.getStatus() == 21) {
                            DownloadService.enqueueDownload(context, info);
                        }  else {
                            DownloadService.startDownload(context, info.getGameId(), info.getAppName(), info.getApkName(), info.getDownloadUrl(), info.getIconUrl());
                        }
					}
				});
		// Edit mode shows the checkbox restored from checkedStates and hides the button. Normal
		// mode clears all stored selections and hides the button only for status 24, where it
		// keeps its space.
		if (this.editMode) {
			downloadViewHolder.checkBox.setVisibility(View.VISIBLE);
			downloadViewHolder.checkBox.setChecked((this.checkedStates.get(position) == null)
							? false
							: this.checkedStates.get(position).booleanValue());
			downloadViewHolder.controlButton.setVisibility(View.GONE);
		} else {
			downloadViewHolder.checkBox.setVisibility(View.GONE);
			this.checkedStates.clear();
			downloadViewHolder.checkBox.setChecked(false);
			if (info.getStatus() == 24) {
				downloadViewHolder.controlButton.setVisibility(View.INVISIBLE);
			} else {
				downloadViewHolder.controlButton.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * 获取当前下载信息
	 */
	public final DownloadInfo getDownloadInfo(int position) {
		// Returns the same record as getItem, but already typed as DownloadInfo.
		return this.downloads.get(position);
	}

	/**
	 * 下载失败
	 */
	public final void showFailed(DownloadViewHolder downloadViewHolder) {
		// Switches the row to the red retry style and shows the failure text. The next getView
		// resets the style unless the status is still 23.
		downloadViewHolder.controlButton.setText(this.context
				.getString(R.string.control_download_again));
		downloadViewHolder.controlButton.setBackgroundResource(R.drawable.bg_red_border_selector);
		downloadViewHolder.controlButton.setTextColor(context.getResources().getColorStateList(R.drawable.red_text_color_selector));
		downloadViewHolder.state.setText(this.context
				.getString(R.string.download_state_fail));
		downloadViewHolder.state.setVisibility(View.VISIBLE);
	}

	/**
	 * Public so that callers holding a row's holder can pass it to showCompleted, showFailed or
	 * updateControlText.
	 */
	public final class DownloadViewHolder {
		ScaleCheckButton checkBox;
		ImageView icon;
		TextView title;
		TextView state;
		ProgressBar progressBar;
		Button controlButton;

		/**
		 * Does nothing when progressBar is null, which is the case for a holder that getView has
		 * not filled.
		 */
		public final void setProgress(int progress) {
			if (this.progressBar != null) {
				this.progressBar.setProgress(progress);
			}
		}
	}
}
