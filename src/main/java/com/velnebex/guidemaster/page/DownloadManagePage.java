/*
 * Shows the stored download records in a list, lets the user delete checked rows in an edit mode,
 * and opens the installer when a finished package is tapped. Records are read from the download
 * DAO into downloadInfos, which is handed to the adapter. Broadcasts from the download flow update
 * the progress and status of single rows, redrawing only the row view that is on screen. A flag 12
 * control broadcast reloads all records from the database. The manage button toggles edit mode,
 * and its second press deletes the checked rows and broadcasts the removed game ids.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.dao.DownloadInfoDao;
import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.page.adapter.DownloadManageAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.util.AppPackages;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class DownloadManagePage extends BaseActivity {
	private ListView downloadList;
	private DownloadInfoDao downloadDao;

	/**
	 * Rows are read and changed at the positions returned by the adapter's getPositionForId, so
	 * this list and the adapter's data must stay in the same order; a reload replaces the whole
	 * list.
	 */
	private ArrayList<DownloadInfo> downloadInfos;
	private TextView emptyText;

	DownloadManageAdapter adapter;

	/**
	 * Stores the new status on the row for the given game id and, if that row's view is on screen,
	 * redraws it: 21 refreshes the control text, 23 shows failure and 24 shows completion, while
	 * other statuses only change the record. An id not in the list gives position -1 and is
	 * ignored.
	 */
	private void updateDownloadState(int id, int status) {
		int i = adapter.getPositionForId(id);
		if (i != -1) {

			int firstVisP = downloadList.getFirstVisiblePosition();
			downloadInfos.get(i).setStatus(status);
			// Child views of a ListView are counted from the first visible row, so row 7 with
			// first visible row 5 is child 2; a negative index or a null child means the row is
			// scrolled off, and only the data changes.
			int indexOfView = i - firstVisP;
			if (indexOfView >= 0 && downloadList.getChildAt(indexOfView) != null) {
				DownloadManageAdapter.DownloadViewHolder holder = (DownloadManageAdapter.DownloadViewHolder) downloadList
						.getChildAt(indexOfView).getTag();
				switch (status) {
				case 21:
					adapter.updateControlText(holder, id);
					break;
				case 23:
					adapter.showFailed(holder);
					break;
				case 24:
					adapter.showCompleted(holder);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected final void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		if (action.equals("com.velnebex.guidemaster.action.UPDATE_UI_ACTION")) {
			int flag = intent.getIntExtra("flag", 0);
			int id = intent.getIntExtra("id", 0);
			// Flags 11, 13 and 14 are turned into statuses 24, 21 and 23 for updateDownloadState.
			switch (flag) {

			// progress update
			case 10:

				int progress = intent.getIntExtra("progress", 0);
				int positionForId = adapter.getPositionForId(id);
				if (positionForId != -1) {
					// The broadcast carries a whole percent, so the byte count is estimated from
					// the total: 40 on a 5,000,000-byte total gives 2,000,000.
					float percent = (float) progress / 100;
					long currentSize = (long) (downloadInfos
							.get(positionForId).getTotalSize() * percent);
					downloadInfos.get(positionForId).setCurrentSize(currentSize);
					int positionFor = positionForId
							- downloadList.getFirstVisiblePosition();
					if (positionFor >= 0) {
						View downloadView = downloadList.getChildAt(
								positionFor);
						if (downloadView != null) {
							DownloadManageAdapter.DownloadViewHolder vh = (DownloadManageAdapter.DownloadViewHolder) downloadView.getTag();
							vh.setProgress(progress);
						}
					}
				}
				break;
			case 11:
				updateDownloadState(id, 24);
				break;
			case 13:
				updateDownloadState(id, 21);
				break;
			case 14:
				updateDownloadState(id, 23);
				break;
			default:
				break;
			}
		}
		// A flag 12 control broadcast, such as the one this page sends when it deletes a running
		// download, reloads every record from the database and hands the new list to the adapter.
		if ("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION".equals(action)) {
			int flag = intent.getIntExtra("flag", 0);
			switch (flag) {
			case 12:
				downloadInfos = downloadDao.queryAllDownloads();
				adapter.setDownloads(downloadInfos);
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn:
			finish();
			break;
		case R.id.second_mixed_btn:
			// Second press of the manage button: leaves edit mode and deletes every checked row.
			if (adapter.isEditMode()) {
				MobclickAgent.onEvent(DownloadManagePage.this,
						"dmanager_delete");
				adapter.setEditMode(false);
				ArrayList<Integer> deletes = new ArrayList<Integer>();
				// Walks from the last position to the first, so removing index i from
				// downloadInfos does not shift the rows still to be visited.
				for (int i = downloadList.getCount() - 1; i >= 0; i--) {
					DownloadInfo downloadInfo = adapter.getDownloadInfo(i);
					if (adapter.isChecked(i)) {
						// A running download for this game is reset first and announced with flag
						// 12.
						if (DownloadService.hasDownload(downloadInfo.getGameId())) {
							DownloadService.resetProgress(downloadInfo
									.getGameId());

							Intent resetIntent = new Intent(
									"com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
							resetIntent.putExtra("flag", 12);
							resetIntent
									.putExtra("id", downloadInfo.getGameId());
							LocalBroadcastManager.getInstance(
									DownloadManagePage.this).sendBroadcast(
									resetIntent);
						}
						// The package file at the resource path is deleted first, then the
						// database record for the game id, then the row itself.
						File apkFile = new File(downloadInfo.getResource().path);
						if (apkFile.exists()) {
							apkFile.delete();
						}
						GuideMasterApp.getInstance().getDbManager()
								.getDownloadInfoDao()
								.deleteByGameId(downloadInfo.getGameId());
						downloadInfos.remove(i);
						deletes.add(downloadInfo.getGameId());
					}
				}
				// The removed game ids go out in one broadcast, and nothing is sent when no row
				// was checked.
				if (deletes.size() != 0) {
					Intent intent = new Intent(
							"local.DELETE_DOWNLOAD_MISSION_ACTION");
					intent.putIntegerArrayListExtra("delIds", deletes);
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							intent);
				}

				if (downloadInfos.size() == 0) {
					emptyText.setVisibility(View.VISIBLE);
				}
				adapter.setDownloads(downloadInfos);
				setImageButtons(new int[] { R.drawable.go_back_selector,
						R.string.control_manage });
			} else {
				// First press enters edit mode and relabels the button as delete; the branch above
				// sets it back to manage.
				adapter.setEditMode(true);
				setImageButtons(new int[] { R.drawable.go_back_selector,
						R.string.control_delete });
			}
			// Runs in both branches, so the rows redraw for the new mode.
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPageWithLayoutId(GuideMasterApp.getInstance().getResources()
				.getString(R.string.page_title_download_manage), R.layout.main_download_manage, 
				new int[] { R.drawable.go_back_selector, R.string.control_manage });
		downloadDao = GuideMasterApp.getInstance().getDbManager().getDownloadInfoDao();
		downloadInfos = downloadDao.queryAllDownloads();
		downloadList = (ListView) findViewById(R.id.download_list);
		adapter = new DownloadManageAdapter(
				DownloadManagePage.this, downloadInfos);
		downloadList.setAdapter(adapter);
		emptyText = (TextView) findViewById(R.id.no_data_text);
		downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DownloadInfo info = adapter.getDownloadInfo(position);
				
				// The install path is built from the storage base directory and the apk name, not
				// from the resource path used when deleting.
				File apkFile = new File(FileStore.baseDir
						+ "app/" + info.getApkName()
						+ ".apk");
				// status 24: download completed, offer installation
				if (info.getStatus() == 24
						&& AppPackages.isValidApkFile(
								DownloadManagePage.this, apkFile)) {
					String appPath;
					appPath = apkFile.toString();
					Uri uri = Uri.fromFile(new File(appPath));
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installIntent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					startActivity(installIntent);
				}
				// The analytics event is recorded on every tap, whether or not the installer was
				// opened.
				MobclickAgent.onEvent(DownloadManagePage.this, "dmanager_install");
			}
		});
		// Subscribes to control broadcasts, so the flag 12 reload in handleBroadcast can run.
		registerUiReceiver("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the empty hint when there are no records and hides it otherwise; the null check
		// skips this when the fields are not set.
		if (downloadInfos != null && emptyText != null) {
			if (downloadInfos.size() == 0) {
				emptyText.setVisibility(View.VISIBLE);
			} else {
				emptyText.setVisibility(View.GONE);
			}
		}
	}
}
