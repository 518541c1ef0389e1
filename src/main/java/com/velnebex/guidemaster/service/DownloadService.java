/*
 * Runs APK downloads as a started service. Each start intent adds or reuses a DownloadInfo keyed
 * by game id, builds its notification and queues a DownloadTask, and startNextTask runs at most
 * three tasks at once on a background pool. Download callbacks post messages to a main-thread
 * Handler, whose handleMessage refreshes progress once a second, completes or fails tasks, and
 * pulls the next queued task. ControlReceiver takes pause, resume, cancel and remove requests from
 * notification buttons and in-process broadcasts. The maps and lists below are all keyed by game
 * id, and the static sInstance lets other components query status while the service is alive.
 */
package com.velnebex.guidemaster.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.dao.DownloadInfoDao;
import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.remote.download.DownloadSource;
import com.velnebex.guidemaster.io.remote.download.DownloadSource.DownloadListener;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.storage.FileHandle;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.AppDetailPage;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description:下载服务
 */
public class DownloadService extends Service implements Handler.Callback {

	/**
	 * Values carried in arg1 of what == 1 messages, telling handleMessage which download event
	 * occurred.
	 */
	private static final int MSG_CALLBACK_TYPE_TIME = 7;
	private static final int MSG_CALLBACK_TYPE_SUCCESS = 8;
	private static final int MSG_CALLBACK_TYPE_ERROR = 9;

	private ControlReceiver controlReceiver;
	private ControlReceiver localControlReceiver;
	/**
	 * Random 130-bit value printed in base 32 and placed in every control intent this instance
	 * builds. The system-registered receiver ignores broadcasts without it, so only this
	 * instance's notification intents control downloads through that path.
	 */
	private final String controlToken = new BigInteger(130, new SecureRandom()).toString(32);
	private DownloadInfoDao downloadDao;
	/**
	 * Created in onCreate and tied to that thread, so callbacks from download threads are handled
	 * one at a time in handleMessage.
	 */
	Handler handler;
	/**
	 * One timer is shared by all downloads. The first progress callback creates it, and stopTimers
	 * cancels it once activeIds is empty.
	 */
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Tasks waiting for a free slot, in arrival order.
	 */
	private Queue<DownloadTask> pendingTasks;
	/**
	 * Every known download by game id, seeded in onCreate from the database's pending rows.
	 * Entries leave only through removeDownload.
	 */
	private HashMap<Integer, DownloadInfo> downloadInfos;
	/**
	 * Game ids whose task has been handed to the background pool. Its size is compared against
	 * maxConcurrent.
	 */
	private ArrayList<Integer> activeIds;

	/**
	 * Set in onCreate and cleared in onDestroy. The static queries return defaults while it is
	 * null.
	 */
	private static DownloadService sInstance;

	private NotificationManager notificationManager;

	/**
	 * Notification and RemoteViews per game id, kept so that later updates change the same views
	 * instead of rebuilding them.
	 */
	private HashMap<Integer, NotificationHolder> notificationHolders;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = DownloadService.this;

		downloadDao = GuideMasterApp.getInstance().getDbManager().getDownloadInfoDao();

		pendingTasks = new LinkedList<DownloadTask>();
		handler = new Handler(DownloadService.this);
		downloadInfos = new HashMap<Integer, DownloadInfo>();
		// Loads unfinished downloads, so that a start intent carrying only game_id can find its
		// entry.
		List<DownloadInfo> list = downloadDao.queryPendingDownloads();
		for (DownloadInfo downloadInfo : list) {
			downloadInfos.put(downloadInfo.getGameId(), downloadInfo);
		}

		activeIds = new ArrayList<Integer>();

		notificationHolders = new HashMap<Integer, NotificationHolder>();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The same action is registered twice. The system-wide receiver requires controlToken,
		// while the LocalBroadcastManager one accepts in-process broadcasts without it.
		IntentFilter controlfilter = new IntentFilter("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
		controlReceiver = new ControlReceiver(true);
		registerReceiver(controlReceiver, controlfilter);
		localControlReceiver = new ControlReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(localControlReceiver, controlfilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 恢复状态
		downloadDao.resetDownloadStates();
		unregisterReceiver(controlReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localControlReceiver);
		sInstance = null;
		// Cancels the one-second tick so that no refresh messages follow teardown.
		stopTimers();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		int result;
		// A null intent arrives when the system restarts the service after killing it. With
		// nothing to start, the service stops itself.
		if (intent == null) {
			stopSelf();
			result = super.onStartCommand(intent, flags, startId);
		} else {
			DownloadInfo downloadInfo;
			// Resume path: toggleDownload restarts the service with only game_id, and the existing
			// entry is reused with its downloader and current size.
			int gameId = intent.getIntExtra("game_id", -1);
			if (gameId >= 0 && downloadInfos.get(gameId) != null) {
				downloadInfo = downloadInfos.get(gameId);
			} else {
				// New request: a download_info extra is expected. A fresh downloader is attached,
				// and the status is set to 22 (waiting).
				downloadInfo = intent.getParcelableExtra("download_info");
				downloadInfo.setDownloader(new DownloadSource());
				// 等待下载
				downloadInfo.setStatus(22);
				// Not stored yet: any leftover file under the same APK name is deleted so the
				// download starts from byte 0. The file handle is then attached and a row
				// inserted.
				if (!downloadDao.existsByGameId(downloadInfo.getGameId())) {
					FileHandle handle = FileStore.getApkHandle(downloadInfo.getApkName());
					if (!downloadDao.existsByGameId(downloadInfo.getGameId())
							&& handle.exists) {
						new File(handle.path).delete();
					}
					downloadInfo.setResource(handle);
					downloadInfo.setPaused(true);
					downloadDao.insertDownloadInfo(downloadInfo);
				} else {
					// Already stored: the database row replaces the intent's object, so the task
					// starts from whatever file and current size that row holds.
					downloadInfo = downloadDao.queryByGameId(downloadInfo.getGameId());
					downloadInfo.setPaused(false);
				}

				downloadInfos.put(downloadInfo.getGameId(), downloadInfo);
			}

			// Built before queueing, because startNextTask posts notificationHolders.get(key) and
			// needs the holder to exist.
			createNotification(downloadInfo.getGameId(), downloadInfo);

			DownloadTask task = new DownloadTask(downloadInfo.getGameId());
			pendingTasks.offer(task);

			startNextTask();
			result = super.onStartCommand(intent, flags, startId);
		}

		return result;
	}

	/**
	 * Upper bound on running tasks, checked in startNextTask.
	 */
	private static final int maxConcurrent = 3;
	private static final int minActive = 1;

	/**
	 * Starts at most one queued task per call, so it is called again each time a slot frees
	 * (finish, error, pause, cancel). Example: with activeIds [4, 7, 9] the cap of 3 is reached
	 * and nothing is polled. Once 7 is removed, the head of the queue runs and its stored
	 * notification is posted.
	 */
	private void startNextTask() {
		if (activeIds.size() < maxConcurrent && !pendingTasks.isEmpty()) {
			DownloadTask downloadTask = pendingTasks.poll();
			ThreadUtil.runInHeavyBackground(downloadTask);
			int key = downloadTask.taskId;
			activeIds.add(key);
			notificationManager.notify(key, notificationHolders.get(key).notification);
		}
	}

	/**
	 * Static query for other components. Returns false when the service isn't running, for the -1
	 * sentinel, or for an unknown id.
	 */
	public static boolean hasDownload(int id) {
		if (sInstance == null) {
			return false;
		}

		if (id == -1 || sInstance.downloadInfos.get(id) == null) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isDownloading(int id) {
		return getStatus(id) == 20;
	}

	public static boolean isWaiting(int id) {
		return getStatus(id) == 22;
	}

	public static boolean isPaused(int id) {
		return getStatus(id) == 21;
	}

	/**
	 * Returns -1 when hasDownload is false. The helpers above read 20 as downloading, 21 as paused
	 * and 22 as waiting.
	 */
	public static int getStatus(int id) {
		return hasDownload(id) ? sInstance.downloadInfos.get(id).getStatus() : -1;
	}

	public static int getProgress(int id) {
		if (hasDownload(id)) {
			// Float division truncated to an int: 512 of 2048 bytes gives 25. With a total of 0,
			// the quotient is NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE).
			return (int) (((float) sInstance.downloadInfos.get(id).getCurrentSize()
					/ sInstance.downloadInfos.get(id).getTotalSize() * 100));
		}
		return 0;
	}

	/**
	 * 重置当前下载的进度
	 */
	public static void resetProgress(int id) {
		if (hasDownload(id)) {
			sInstance.downloadInfos.get(id).setCurrentSize(0);
		}
	}

	/**
	 * 创建notification
	 */
	private void createNotification(int id, DownloadInfo info) {
		int progress = (int) ((float) info.getCurrentSize() / info.getTotalSize() * 100);

		final RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_download);
		final Notification notification = new Notification();
		Intent intent;

		// Flag 13 makes ControlReceiver toggle this download. The token lets the broadcast pass
		// the system receiver's check.
		intent = new Intent("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
		intent.putExtra("flag", 13);
		intent.putExtra("is_from_notification", true);
		intent.putExtra("id", id);
		intent.putExtra("token", controlToken);

		// The game id as request code gives each download its own PendingIntent.
		// FLAG_CANCEL_CURRENT replaces an earlier one for the same id.
		PendingIntent pausePreviousIntent = PendingIntent.getBroadcast(this,
				id,
				intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Game id 0 gets a built-in icon and a missing URL gets the default picture. Any other
		// case loads the bitmap asynchronously.
		if (info.getGameId() == 0) {
			views.setImageViewResource(R.id.banner_image, R.drawable.icon_smooth);
		} else if (TextUtils.isEmpty(info.getIconUrl())) {
			views.setImageViewResource(R.id.banner_image, R.drawable.default_pic);
		} else {
			ImageLoader.getInstance().loadBitmapAsync(info.getIconUrl(),
					bannerSize,
					bannerSize,
					new ImageLoader.BitmapCallback() {

						@Override
						public void onBitmapReady(Bitmap bitmap) {
							if (bitmap == null) {
								views.setImageViewBitmap(R.id.banner_image,
										BitmapFactory.decodeResource(getResources(),
												R.drawable.default_pic));
							} else {
								views.setImageViewBitmap(R.id.banner_image, bitmap);
							}
						}
					});
		}

		views.setTextViewText(R.id.name_textView, info.getAppName());
		views.setProgressBar(R.id.download_progressBar, 100, progress, false);
		views.setTextViewText(R.id.progress_text, progress + "%");

		// Only SDK levels above 10 show the button layout and wire up the pause button.
		if (DeviceUtil.getSdkVersion() > 10) {

			views.setViewVisibility(R.id.layout, View.VISIBLE);

			views.setOnClickPendingIntent(R.id.pause_button, pausePreviousIntent);

		}

		Intent updateIntent;

		// Tapping opens the game's detail page. For id 0 an empty intent is used, so no detail
		// page is opened.
		if (info.getGameId() != 0) {
			updateIntent = new Intent(this, AppDetailPage.class);
			updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			updateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			final AppPojo appPojo = new AppPojo();
			appPojo.id = info.getGameId();
			updateIntent.putExtra("app_pojo", appPojo);
			notification.contentIntent = PendingIntent
					.getActivity(this, id, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			// id为0时不打开详情页
			updateIntent = new Intent();
			notification.contentIntent = PendingIntent
					.getActivity(this, id, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		CharSequence tickerText = getText(R.string.download_state_downloading);
		long when = System.currentTimeMillis();

		notification.icon = R.drawable.icon_notify;
		notification.tickerText = tickerText;
		notification.when = when;
		// While downloading, the notification cannot be swiped away. updateNotification replaces
		// these flags when the status is anything else.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = views;

		// Stored but not posted here. startNextTask posts it when the task gets a slot.
		NotificationHolder holder = new NotificationHolder();
		holder.notification = notification;
		holder.views = views;
		notificationHolders.put(id, holder);
	}

	/**
	 * Icon size in pixels for 60dp, computed once when the service object is constructed.
	 */
	private final int bannerSize = DisplayUtil.dpToPx(GuideMasterApp.getInstance(), 60.0F);

	private final class NotificationHolder {
		private Notification notification;
		private RemoteViews views;
	}

	/**
	 * Chooses between the pause and restart buttons using status 20, wires both to the same
	 * flag-13 toggle intent, then reposts under the game id.
	 */
	private void updateNotification(Notification notification,
			RemoteViews views,
			DownloadInfo downloadInfo,
			int id) {
		Intent intent = new Intent("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
		intent.putExtra("flag", 13);
		intent.putExtra("id", id);
		intent.putExtra("token", controlToken);

		if (DeviceUtil.getSdkVersion() > 10) {
			PendingIntent pausePreviousIntent = PendingIntent.getBroadcast(this,
					id,
					intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			if (downloadInfo.getStatus() == 20) {
				views.setViewVisibility(R.id.pause_button, View.VISIBLE);
				views.setViewVisibility(R.id.restart_button, View.INVISIBLE);

				views.setOnClickPendingIntent(R.id.pause_button, pausePreviousIntent);
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			} else {
				views.setViewVisibility(R.id.restart_button, View.VISIBLE);
				views.setViewVisibility(R.id.pause_button, View.INVISIBLE);

				views.setOnClickPendingIntent(R.id.restart_button, pausePreviousIntent);
				// Plain assignment drops the no-clear and ongoing bits, so a paused or stopped
				// download can be dismissed.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			}

			views.setViewVisibility(R.id.complete_textView, View.INVISIBLE);
		} else {
			if (downloadInfo.getStatus() == 20) {
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			} else {
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			}
		}

		notification.contentView = views;
		notificationManager.notify(id, notification);
	}

	public static void startDownload(Context context, int gameId, String appName, String downloadUrl,
			String iconUrl) {
		startDownload(context, gameId, appName, null, downloadUrl, iconUrl);
	}

	/**
	 * Builds a fresh DownloadInfo, with apkName falling back to appName, and passes it to
	 * onStartCommand in the download_info extra. This starts the service if it isn't running.
	 */
	public static void startDownload(Context context, int gameId, String appName, String apkName,
			String downloadUrl, String iconUrl) {
		Intent intent_download = new Intent(context, DownloadService.class);
		DownloadInfo info = new DownloadInfo();
		info.setGameId(gameId);
		info.setAppName(appName);
		info.setApkName(apkName == null ? appName : apkName);
		info.setDownloadUrl(downloadUrl);
		info.setIconUrl(iconUrl);
		intent_download.putExtra("download_info", info);
		context.startService(intent_download);
	}

	public static void enqueueDownload(Context context, DownloadInfo downloadInfo) {
		Intent intent_download = new Intent(context, DownloadService.class);
		intent_download.putExtra("download_info", downloadInfo);
		context.startService(intent_download);
	}

	/**
	 * 下载线程
	 */
	private final class DownloadTask implements Runnable {

		DownloadInfo info;
		int taskId;

		/**
		 * Captures the DownloadInfo when the task is created. Later changes to downloadInfos don't
		 * change this reference.
		 */
		public DownloadTask(int id) {
			taskId = id;
			info = downloadInfos.get(taskId);
		}

		@Override
		public final void run() {
			info.setStatus(20);
			info.getDownloader().setRunning(true);
			downloadDao.updateDownloadInfo(info);

			RandomAccessFile accessFile = null;
			try {
				accessFile = new RandomAccessFile(new File(info.getResource().path), "rwd");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				CrashLogger.logError("create random access file error:" + e.getMessage());
				// Returns without posting any handler message.
				return;
			}
			info.getDownloader().download(info.getDownloadUrl(),
					accessFile,
					info.getCurrentSize(),
					3,
					new DownloadListener() {

						@Override
						public final void onProgress(long currentSize, long totalSize) {
							info.setCurrentSize(currentSize);
							// The total is taken from the first report that arrives while it is
							// still 0.
							if (info.getTotalSize() == 0) {
								info.setTotalSize(totalSize);
							}

							// 每秒刷新一次进度
							if (timer == null || timerTask == null) {
								timer = new Timer();
								timerTask = new TimerTask() {

									@Override
									public final void run() {
										Message msg = new Message();
										msg.what = 1;
										// arg2 stays 0, because the tick refreshes every active
										// download and doesn't read an id.
										msg.arg1 = MSG_CALLBACK_TYPE_TIME;
										handler.sendMessage(msg);
									}
								};

								timer.schedule(timerTask, 1000, 1000);
							}
						}

						@Override
						public final void onError(Exception e) {
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = MSG_CALLBACK_TYPE_ERROR;
							msg.arg2 = taskId;
							handler.sendMessage(msg);
							if (e != null) {
								CrashLogger.logError("download file fail:" + e.getMessage());
							} else {
								CrashLogger.logError("download file fail, can not connect ot the server");
							}
						}

						@Override
						public final void onFinish() {

							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = MSG_CALLBACK_TYPE_SUCCESS;
							msg.arg2 = taskId;
							handler.sendMessage(msg);
						}
					});
		}
	}

	/**
	 * Flag 15 removes the download and deletes its row after telling the UI. Flag 16 only hides
	 * the notification. Flag 12 sets status 25, stops and drops the download and frees its slot.
	 * Flag 13 toggles pause. Ids not in downloadInfos are ignored.
	 */
	final class ControlReceiver extends BroadcastReceiver {

		private final boolean requireToken;

		ControlReceiver() {
			this(false);
		}

		ControlReceiver(boolean requireToken) {
			this.requireToken = requireToken;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only the system-registered instance checks the token.
			if (requireToken && !controlToken.equals(intent.getStringExtra("token"))) {
				return;
			}
			int flag = intent.getIntExtra("flag", 0);
			// A missing id defaults to 0, the same id the built-in item uses.
			int id = intent.getIntExtra("id", 0);
			DownloadInfo downloadInfo = downloadInfos.get(id);
			if (downloadInfo == null) {
				return;
			}
			switch (flag) {
			case 15:

				removeDownload(id);
				sendUpdateBroadcast(id, 15, -1);
				downloadDao.deleteByGameId(id);

				break;
			case 16:

				notificationManager.cancel(id);
				break;

			case 12:
				// Clearing the running flag tells the downloader to stop before the entry and its
				// row are dropped.
				downloadInfo.setStatus(25);
				downloadInfo.setCurrentSize(0);
				downloadInfo.getDownloader().setRunning(false);

				removeDownload(id);

				downloadDao.deleteByGameId(downloadInfo.getGameId());

				try {
					// Waits 200 ms on the receiving thread after stopping the downloader before
					// the slot is handed to the next task.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				activeIds.remove(Integer.valueOf(id));

				startNextTask();
				if (activeIds.size() == 0) {
					stopTimers();
				}

				break;
			case 13:
				// The status is read before toggling, so 21 logs a continue event and anything
				// else logs a stop event.
				if (downloadInfo.getStatus() == 21) {
					MobclickAgent.onEvent(getBaseContext(), "notice_dcontinue");
				} else {
					MobclickAgent.onEvent(getBaseContext(), "notice_dstop");
				}
				toggleDownload(id, downloadInfo);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Cancels and nulls both fields, so the next progress callback creates a new timer.
	 */
	private void stopTimers() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Resume (status 21) marks the download 20 and restarts the service with only game_id, so
	 * onStartCommand reuses the entry and queues a new task. Pause marks it 21, stops the
	 * downloader, drops any queued task and frees the slot. Both paths resend progress with UI
	 * type 13 and save the row.
	 */
	private void toggleDownload(int id, DownloadInfo info) {
		NotificationHolder holder = notificationHolders.get(id);
		// Rebuilds the holder if none exists, because updateNotification needs its views.
		if (holder == null) {
			createNotification(info.getGameId(), info);
			holder = notificationHolders.get(id);
		}

		final RemoteViews views = holder.views;
		final Notification notification = holder.notification;

		info.setPaused(false);
		if (info.getStatus() == 21) {
			info.setStatus(20);
			info.getDownloader().setRunning(true);
			updateNotification(notification, views, info, id);

			Intent service = new Intent(DownloadService.this, DownloadService.class);
			service.putExtra("game_id", id);
			startService(service);
		} else {
			info.setStatus(21);
			info.getDownloader().setRunning(false);
			updateNotification(notification, views, info, id);
			// a paused task still waiting leaves the queue; resuming queues it again
			for (DownloadTask task : pendingTasks) {
				if (task.taskId == id) {
					pendingTasks.remove(task);
					break;
				}
			}
			activeIds.remove(Integer.valueOf(id));
			startNextTask();
			if (activeIds.size() == 0) {
				stopTimers();
			}
		}
		updateProgress(Integer.valueOf(info.getGameId()), info, 13);
		downloadDao.updateDownloadInfo(info);
	}

	/**
	 * A progress of -1 means no progress extra is attached.
	 */
	private void sendUpdateBroadcast(int id, int flag, int progress) {
		Intent updateIntent = new Intent("com.velnebex.guidemaster.action.UPDATE_UI_ACTION");
		updateIntent.putExtra("flag", flag);
		updateIntent.putExtra("id", id);
		if (progress != -1) {
			updateIntent.putExtra("progress", progress);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			int taskId = msg.arg2;

			switch (msg.arg1) {
			case MSG_CALLBACK_TYPE_TIME:
				resumeAll();
				break;
			case MSG_CALLBACK_TYPE_SUCCESS:
				// Success: repaints the notification as 100% complete and makes tapping it open
				// the package installer for the file. It also launches the installer at once,
				// marks status 24, frees the slot and saves the row. The entry stays in
				// downloadInfos.
				DownloadInfo info = downloadInfos.get(taskId);
				NotificationHolder holder = notificationHolders.get(taskId);
				if (holder == null) {
					break;
				}
				final RemoteViews views = holder.views;
				final Notification notification = holder.notification;
				if (views == null || notification == null || info == null) {
					break;
				}

				Uri uri = Uri.fromFile(new File(info.getResource().path));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");

				PendingIntent pausePreviousIntent = PendingIntent.getActivity(DownloadService.this,
						0,
						intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				views.setProgressBar(R.id.download_progressBar, 100, 100, false);
				views.setTextViewText(R.id.progress_text, "100%");
				views.setViewVisibility(R.id.layout, View.VISIBLE);
				views.setViewVisibility(R.id.pause_button, View.INVISIBLE);
				views.setViewVisibility(R.id.complete_textView, View.VISIBLE);

				notification.contentView = views;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.contentIntent = pausePreviousIntent;
				notificationManager.notify(taskId, notification);

				startActivity(intent);

				info.setCurrentSize(0);
				// 下载完成
				info.setStatus(24);
				info.getDownloader().setRunning(false);

				activeIds.remove(Integer.valueOf(taskId));

				startNextTask();
				if (activeIds.size() == 0) {
					stopTimers();
				}
				sendUpdateBroadcast(info.getGameId(), 11, -1);
				downloadDao.updateDownloadInfo(info);
				break;
			case MSG_CALLBACK_TYPE_ERROR:
				int id = msg.arg2;
				DownloadInfo downloadInfo = downloadInfos.get(id);
				// With the network up, the error counts as a failure: the entry is removed, the
				// status set to 23, the slot freed and the partial file deleted. Without a
				// network, the download is toggled instead, which pauses a running one so it can
				// be resumed.
				if (DeviceUtil.isNetworkAvailable()) {
					Toast.makeText(DownloadService.this, getText(R.string.download_fail), 0).show();
					if (downloadInfo == null) {
						break;
					}
					sendUpdateBroadcast(downloadInfo.getGameId(),
							14,
							-1);
					removeDownload(id);
					downloadInfo.setCurrentSize(0);
					// 下载失败
					downloadInfo.setStatus(23);
					downloadInfo.getDownloader().setRunning(false);
					activeIds.remove(Integer.valueOf(id));
					startNextTask();
					if (activeIds.size() == 0) {
						stopTimers();
					}
					File file = new File(downloadInfo.getResource().path);
					if (file.exists()) {
						file.delete();
					}
				} else {
					Toast.makeText(DownloadService.this, getText(R.string.network_unavailable), 0)
							.show();
					if (downloadInfo == null) {
						break;
					}

					toggleDownload(downloadInfo.getGameId(), downloadInfo);

					Intent updateIntent = new Intent("com.velnebex.guidemaster.action.UPDATE_UI_ACTION");
					updateIntent.putExtra("flag", 13);
					updateIntent.putExtra("id", downloadInfo.getGameId());
					LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
				}
				// Reached by both network branches. Both return early when the entry is null, so
				// downloadInfo is non-null here.
				downloadDao.updateDownloadInfo(downloadInfo);
				break;

			default:
				break;
			}

			break;
		default:
			break;
		}
		return false;
	}

	private void resumeAll() {
		// Runs on every timer tick. It re-marks each active download as 20 and pushes its progress
		// to the notification, a UI broadcast of type 10 and the database.
		for (Integer activeId : activeIds) {
			DownloadInfo downloadInfo = downloadInfos.get(activeId);
			if (downloadInfo == null) {
				continue;
			}
			downloadInfo.setStatus(20);
			downloadInfo.getDownloader().setRunning(true);
			updateProgress(Integer.valueOf(downloadInfo.getGameId()),
					downloadInfo,
					10);
		}
	}

	/**
	 * Expects a holder to exist for the id. Example: 3,000,000 of 12,000,000 bytes gives 25, which
	 * is drawn on the bar and text and then broadcast.
	 */
	private void updateProgress(Integer id, DownloadInfo downloadInfo, int uiType) {
		NotificationHolder holder = notificationHolders.get(id);
		final RemoteViews views = holder.views;
		final Notification notification = holder.notification;

		int progress = (int) ((float) downloadInfo.getCurrentSize()
				/ downloadInfo.getTotalSize() * 100);

		views.setProgressBar(R.id.download_progressBar, 100, progress, false);
		views.setTextViewText(R.id.progress_text, progress + "%");
		updateNotification(notification, views, downloadInfo, id);
		sendUpdateBroadcast(id, uiType, progress);
		downloadDao.updateDownloadProgress(downloadInfo);
	}

	/**
	 * Cancels the notification even for unknown ids, then drops the entry, any queued task and the
	 * holder. activeIds and the database are left to the callers.
	 */
	public final void removeDownload(int id) {
		notificationManager.cancel(id);

		if (downloadInfos.get(id) == null) {
			return;
		}
		downloadInfos.remove(id);

		DownloadTask temp = null;
		for (DownloadTask downloadTask : pendingTasks) {
			if (downloadTask.taskId == id) {
				temp = downloadTask;
				break;
			}
		}

		if (temp != null) {
			pendingTasks.remove(temp);
		}
		notificationHolders.remove(id);
	}
}
