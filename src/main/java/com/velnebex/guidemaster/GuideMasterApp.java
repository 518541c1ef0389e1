/*
 * Central application object: `onCreate` sets up storage, preferences, the database, the chat SDK
 * receivers and the notification tools, then loads filter words, the game-package list and the
 * services on a background thread. Followed users, followed groups, filter words and installed
 * game packages are each kept in a `CopyOnWriteArrayList`. Each list mirrors a local table: a sync
 * method replaces both the table and the list from a server request, and falls back to the table
 * when the request fails. The chat receivers read these lists to decide whether an incoming
 * message gets a notification, a sound or vibration, or nothing beyond a local broadcast. Shared
 * state is reached through the static `getInstance()`, which stays null until `onCreate` runs.
 */
package com.velnebex.guidemaster;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.easemob.EMConnectionListener;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.exceptions.EaseMobException;
import com.velnebex.guidemaster.easemob.VoiceCallReceiver;
import com.velnebex.guidemaster.io.db.GuideDatabase;
import com.velnebex.guidemaster.io.db.GuideDbHelper;
import com.velnebex.guidemaster.io.db.dao.FilterWordDao;
import com.velnebex.guidemaster.io.db.dao.FollowUserDao;
import com.velnebex.guidemaster.io.db.dao.FollowGroupDao;
import com.velnebex.guidemaster.io.db.dao.GamePkgDao;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GameInfo;
import com.velnebex.guidemaster.io.remote.promise.pojo.IdHolder;
import com.velnebex.guidemaster.io.remote.promise.pojo.PackageFlag;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.StringId;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.GetFilterWordsRequest;
import com.velnebex.guidemaster.io.remote.promise.request.NewPickOutMyGameListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UserFollowIdListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UserJoinGroupIdListRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashHandler;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.ChatPage;
import com.velnebex.guidemaster.page.GroupChatPage;
import com.velnebex.guidemaster.page.MyNoticePage;
import com.velnebex.guidemaster.service.CorePollService;
import com.velnebex.guidemaster.service.FakeService;
import com.velnebex.guidemaster.service.KeepAliveService;
import com.velnebex.guidemaster.util.AppPackages;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.velnebex.guidemaster.webview.bridge.WebBridge;
import com.velnebex.guidemaster.window.CenterDialog;
import com.velnebex.guidemaster.window.FloatWindowManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GuideMasterApp extends Application {

	/**
	 * Handles chat SDK command messages. Only the action `syncGroupId` is acted on; any other
	 * action is ignored.
	 */
	private class CmdMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Assumes the SDK put a message with a command body in the `message` extra; any other
			// body type makes the cast below throw.
			EMMessage message = intent.getParcelableExtra("message");
			CmdMessageBody cmdMessageBody = (CmdMessageBody) message.getBody();
			String action = cmdMessageBody.action;

			// Refreshes only the in-memory group list from the server, not the follow_group_id
			// table. The request is asynchronous, so the group exit below can run before the list
			// has been replaced.
			if ("syncGroupId".equals(action)) {
				new UserJoinGroupIdListRequest().send(new Callback() {

					@Override
					public void onSuccess(BasePojo result) {
						PagedResult pagedResult = (PagedResult) result;
						followGroups.clear();
						followGroups.addAll(pagedResult.list);
					}

					@Override
					public void onError(Exception ex) {
					}
				});

				// An empty or absent `groupId` attribute means there is no group to leave.
				// Otherwise the user leaves that group, and a failure is only logged.
				String groupId = message.getStringAttribute("groupId", "");
				if (!TextUtils.isEmpty(groupId)) {
					try {
						EMGroupManager.getInstance().exitFromGroup(groupId);
					} catch (EaseMobException e) {
						CrashLogger.logError("exit from group error:"
								+ e.getMessage());
					}
				}
			}
		}

	}

	/**
	 * Mirrors the chat connection state into the `is_login_hx` preference, which `onCreate` reads
	 * to decide whether to load cached conversations and groups.
	 */
	private class ConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			getPrefs().edit().putBoolean("is_login_hx", true).commit();
		}

		@Override
		public void onDisconnected(int error) {
			// Only the error code -1014 clears the flag and logs out of the chat SDK. Every other
			// disconnect code leaves both the flag and the session as they are.
			if (error == -1014) {
				getPrefs().edit().putBoolean("is_login_hx", false).commit();
				EMChatManager.getInstance().logout();
			}
		}
	}

	/**
	 * Ordered receiver for new chat messages, registered at priority 3. It decides per message
	 * whether to stay silent, play a sound or vibration, or post a status-bar notification. It
	 * always ends by telling local listeners through `local.MYNEWS_CHANGE_ACTION`, except when the
	 * message goes to an open page or to a group that is not followed.
	 */
	private class NewMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			// Looks the message up by the id in the broadcast. A null result would throw on the
			// first `getChatType()` call below.
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);

			// the conversation is already open on screen, let it handle the message
			if ((ChatPage.activeInstance != null || GroupChatPage.instance != null)
					&& (message.getChatType() == ChatType.GroupChat
							? GroupChatPage.instance != null && message
									.getTo().equals(GroupChatPage.instance.getGroupId())
							: ChatPage.activeInstance != null && from
									.equals(ChatPage.activeInstance.getChatUserId()))) {
				// Returning without `abortBroadcast()` lets the ordered broadcast continue to
				// lower-priority receivers. No notification or local broadcast is produced here
				// for a message whose chat is already on screen.
				return;
			} else {
				// In every other case the broadcast is stopped here, so lower-priority receivers
				// never see it.
				abortBroadcast();
			}

			if (message.getChatType() == ChatType.Chat) {
				// With `pref_is_not_faze` on, one-to-one messages make noise only when the sender
				// is in the followed-user list; messages from anyone else are dropped silently.
				// With it off, every sender is handled.
				if (getPrefs().getBoolean("pref_is_not_faze", false)) {
					boolean find = false;
					// Compares the sender string with each id rendered through `String.valueOf`;
					// for example, id 1024 matches the sender "1024". The loop does not break, so
					// it always scans the whole list.
					for (IdHolder user : followUsers) {
						if (String.valueOf(user.id).equals(from)) {
							find = true;
						}
					}

					// In this branch the local broadcast goes out before the throttle check, so
					// listeners are told even when the sound or notification is skipped.
					if (find) {
						Intent msgIntent = new Intent(
								"local.MYNEWS_CHANGE_ACTION");
						msgIntent.putExtra("uid", from);
						msgIntent.putExtra("isGroup", false);
						LocalBroadcastManager.getInstance(
								getApplicationContext()).sendBroadcast(
								msgIntent);

						// Throttles alerts to at most one per 800 ms. A message 500 ms after the
						// last alert returns here with no sound or notification; one 900 ms after
						// goes on.
						if (System.currentTimeMillis() - lastNoticeTime < 800) {
							return;
						}

						// When `listNoticeOn` is false a status-bar notification is posted. When
						// it is true, only the sound and vibration in the else branch run.
						if (!listNoticeOn) {

							Intent noticeIntent = new Intent(
									getApplicationContext(), MyNoticePage.class);
							noticeIntent.putExtra("select_type",
									0);
							noticeIntent.putExtra(
									"isFrom_msg_notification", true);
							// `noticeIdSeq` grows on every notification, so each `PendingIntent`
							// gets its own request code, and `FLAG_CANCEL_CURRENT` replaces any
							// earlier intent that has the same code.
							PendingIntent intent2 = PendingIntent.getActivity(
									GuideMasterApp.this, noticeIdSeq++,
									noticeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(
									GuideMasterApp.this)
									.setSmallIcon(R.drawable.icon_notify)
									.setContentTitle(getString(R.string.app_name))
									.setContentText(
											getString(
													R.string.on_last_message_content,
													getUnreadMsgCount()))
									.setAutoCancel(true).setContentIntent(intent2);

							// Sound and vibration are attached only when `pref_notice_open` is
							// true; it defaults to true, while the voice and vibrate preferences
							// default to false.
							boolean isNotice = prefs.getBoolean("pref_notice_open", true);
							if (isNotice) {
								boolean isVoice = prefs.getBoolean("pref_notice_voice_open", false);
								if (isVoice) {
									builder.setSound(Uri.parse("android.resource://"
											+ getPackageName() + "/" + R.raw.ringtone));
								}
								boolean isVibration = prefs
										.getBoolean(
												"pref_notice_vibrate_open",
												false);
								if (isVibration) {
									// The pattern waits 300 ms, vibrates 100 ms, waits 300 ms and
									// vibrates 100 ms.
									builder.setVibrate(new long[] { 300, 100,
											300, 100 });
								}
							}

							// `getNotification()` builds the notification; the legacy
							// `contentView` is then patched so the large icon slot shows
							// `icon_smooth`.
							Notification notification = builder.getNotification();
							RemoteViews remoteView = notification.contentView;
							// getSystemIconId() returns 0 when the internal id cannot be read
							// through reflection.
							// Null when the app runs at target API 24 or later (no prebuilt content view).
							if (remoteView != null)
								remoteView.setImageViewResource(getSystemIconId(),
									R.drawable.icon_smooth);
							// `noticeId` never changes, so each new notification replaces the one
							// already shown instead of stacking.
							notificationManager.notify(noticeId, notification);

							MobclickAgent.onEvent(GuideMasterApp.this,
									"notice_listshow", "chat");
						} else {
							boolean isNotice = prefs.getBoolean(
									"pref_notice_voice_open", false);
							if (isNotice) {
								// Plays sample ID 1 at full left and right volume, priority 0, no
								// loop, normal rate. The pool holds only the ringtone loaded in
								// `onCreate`.
								soundPool
										.play(1, 1, 1, 0, 0, 1);
							}
							boolean isVibration = prefs.getBoolean(
									"pref_notice_vibrate_open", false);
							if (isVibration) {
								// `vibrate` with repeat index -1 plays the 300/100/300/100 pattern
								// once.
								Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								vibrator.vibrate(new long[] { 300, 100, 300,
										100 }, -1);
							}
						}
						// Recording the time only after an alert actually fired keeps throttled
						// messages from pushing the 800 ms window forward.
						lastNoticeTime = System.currentTimeMillis();
					}
				} else {

					// Same throttle and alert logic as the followed-user branch, except that every
					// sender qualifies.
					if (System.currentTimeMillis() - lastNoticeTime >= 800) {

						if (!listNoticeOn) {

							Intent noticeIntent = new Intent(getApplicationContext(), MyNoticePage.class);
							noticeIntent.putExtra("select_type", 0);
							noticeIntent.putExtra("isFrom_msg_notification", true);
							PendingIntent intent2 = PendingIntent.getActivity(GuideMasterApp.this, noticeIdSeq++, noticeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(GuideMasterApp.this)
									.setSmallIcon(R.drawable.icon_notify)
									.setContentTitle(getString(R.string.app_name))
									.setContentText(
											getString(
													R.string.on_last_message_content,
													getUnreadMsgCount()))
									.setAutoCancel(true).setContentIntent(intent2);

							boolean isNotice = prefs.getBoolean("pref_notice_open", true);
							if (isNotice) {
								boolean isVoice = prefs.getBoolean("pref_notice_voice_open", false);
								if (isVoice) {
									builder.setSound(Uri.parse("android.resource://"
											+ getPackageName() + "/" + R.raw.ringtone));
								}
								boolean isVibration = prefs
										.getBoolean(
												"pref_notice_vibrate_open",
												false);
								if (isVibration) {
									builder.setVibrate(new long[] { 300, 100,
											300, 100 });
								}
							}

							Notification notification = builder.getNotification();
							RemoteViews remoteView = notification.contentView;
							if (remoteView != null)
								remoteView.setImageViewResource(getSystemIconId(),
									R.drawable.icon_smooth);
							notificationManager.notify(GuideMasterApp.this.noticeId, notification);

							MobclickAgent.onEvent(GuideMasterApp.this,
									"notice_listshow", "chat");
						} else {
							boolean isNotice = prefs.getBoolean(
									"pref_notice_voice_open", false);
							if (isNotice) {
								soundPool
										.play(1, 1, 1, 0, 0, 1);
							}
							boolean isVibration = prefs.getBoolean(
									"pref_notice_vibrate_open", false);
							if (isVibration) {
								Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								vibrator.vibrate(
										new long[] { 300, 100, 300, 100 }, -1);
							}
						}
						lastNoticeTime = System.currentTimeMillis();
					}

					// Sent whether or not the throttle let an alert through, so unread counters
					// and lists can refresh for every message.
					Intent msgIntent = new Intent("local.MYNEWS_CHANGE_ACTION");
					msgIntent.putExtra("uid", from);
					msgIntent.putExtra("isGroup", false);
					LocalBroadcastManager.getInstance(getApplicationContext())
							.sendBroadcast(msgIntent);
				}
			} else {
				// Group messages carry their group id in the `groupId` attribute. Group membership
				// is checked against `getFollowGroups()`, which reloads from the database when the
				// in-memory list is empty.
				String groupId = message.getStringAttribute("groupId", null);

				boolean find = false;
				for (StringId followGroup : getFollowGroups()) {
					if (followGroup.id.equals(groupId)) {
						find = true;
						break;
					}
				}
				// A message from a group that is not followed makes the user leave that group and
				// delete its conversation, with no alert and no local broadcast. An SDK failure is
				// logged and the method still returns.
				if (!find) {
					try {
						EMGroupManager.getInstance().exitFromGroup(groupId);
						EMChatManager.getInstance().deleteConversation(groupId);
					} catch (EaseMobException e) {
						CrashLogger.logError("exit from group error:"
								+ e.getMessage());
					}
					return;
				}

				// Followed groups get the same 800 ms throttle and notification or sound choice as
				// one-to-one messages.
				if (System.currentTimeMillis() - lastNoticeTime >= 800) {

					if (!listNoticeOn) {

						Intent noticeIntent = new Intent(getApplicationContext(),
								MyNoticePage.class);
						noticeIntent.putExtra("select_type", 0);
						noticeIntent.putExtra(
								"isFrom_msg_notification", true);
						PendingIntent intent2 = PendingIntent.getActivity(
								GuideMasterApp.this, noticeIdSeq++, noticeIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);

						android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(
								GuideMasterApp.this)
								.setSmallIcon(R.drawable.icon_notify)
								.setContentTitle(getString(R.string.app_name))
								.setContentText(
										getString(
												R.string.on_last_message_content,
												getUnreadMsgCount()))
								.setAutoCancel(true).setContentIntent(intent2);

						boolean isNotice = prefs.getBoolean("pref_notice_open", true);
						if (isNotice) {
							boolean isVoice = prefs.getBoolean("pref_notice_voice_open", false);
							if (isVoice) {
								builder.setSound(Uri.parse("android.resource://"
										+ getPackageName() + "/" + R.raw.ringtone));
							}
							boolean isVibration = prefs
									.getBoolean("pref_notice_vibrate_open",
											false);
							if (isVibration) {
								builder.setVibrate(new long[] { 300, 100, 300, 100 });
							}
						}

						Notification notification = builder.getNotification();
						RemoteViews remoteView = notification.contentView;
						if (remoteView != null)
							remoteView.setImageViewResource(getSystemIconId(),
								R.drawable.icon_smooth);
						notificationManager.notify(noticeId, notification);

						MobclickAgent.onEvent(GuideMasterApp.this,
								"notice_listshow", "chat");
					} else {
						boolean isNotice = prefs.getBoolean(
								"pref_notice_voice_open", false);
						if (isNotice) {
							soundPool
									.play(1, 1, 1, 0, 0, 1);
						}
						boolean isVibration = prefs.getBoolean(
								"pref_notice_vibrate_open", false);
						if (isVibration) {
							Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(new long[] { 300, 100, 300, 100 }, -1);
						}
					}
					lastNoticeTime = System.currentTimeMillis();
				}

				// The group id goes in `uid` with `isGroup` true, so listeners can tell group
				// updates apart from user updates.
				Intent msgIntent = new Intent("local.MYNEWS_CHANGE_ACTION");
				msgIntent.putExtra("isGroup", true);
				msgIntent.putExtra("uid", groupId);
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(msgIntent);
			}
		}
	}

	/**
	 * Result callback for `syncFollowGroups` and `syncFollowUsers`. `onEnabled` runs after a
	 * successful server sync, and `onDisabled` runs after a failure has fallen back to the local
	 * table.
	 */
	public interface StateCallback {
		void onEnabled();

		void onDisabled();
	}

	/**
	 * Internal data directory under the app's files parent plus `FileStore.dirSuffix`. It is set
	 * in `onCreate` and deleted there when external storage is mounted.
	 */
	public String dataDir;

	private UserPojo currentUser;
	private boolean networkConnected;
	private boolean emConnected;
	private boolean gamePkgSyncing;
	private boolean firstInFlag;
	private int unreadFollowCount;
	private int unreadNoticeCount;
	private int unreadMyCount;
	/**
	 * Minimum gap between filter-word downloads: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which
	 * is three days.
	 */
	private long scanIntervalMs = 3 * 24 * 60 * 60 * 1000l;
	private boolean noticeOn = true;
	private boolean followNoticeOn = true;
	private boolean chatNoticeOn = true;
	/**
	 * Chooses the alert style in `NewMessageReceiver`: false posts a status-bar notification, true
	 * only plays the sound or vibration.
	 */
	private boolean listNoticeOn = true;
	private NotificationManager notificationManager;
	private Class mainClass;
	private Class loginClass;
	private CopyOnWriteArrayList<IdHolder> followUsers;
	private CopyOnWriteArrayList<String> gamePkgNames;
	private CopyOnWriteArrayList<GuideItem> gamePkgInfos;
	private CopyOnWriteArrayList<String> filterWords;
	/**
	 * Request code for the next notification `PendingIntent`; it is incremented after each use.
	 */
	private int noticeIdSeq = 36;
	/**
	 * Fixed notification id shared by all message notifications, so only the latest one is
	 * visible.
	 */
	private int noticeId = 52;
	/**
	 * Time of the last alert in milliseconds; it starts at 0, so the first message always passes
	 * the 800 ms throttle.
	 */
	private long lastNoticeTime;

	private static GuideMasterApp sInstance;

	/**
	 * Created at declaration, unlike the other lists, which `onCreate` creates, so it exists even
	 * before `onCreate` runs.
	 */
	CopyOnWriteArrayList<StringId> followGroups = new CopyOnWriteArrayList<StringId>();

	/**
	 * Created lazily by `getDbManager()`. Code that reads this field directly must run after that
	 * call.
	 */
	GuideDatabase dbManager;

	private SharedPreferences prefs;
	private SoundPool soundPool;

	/**
	 * Reads the static int `icon` from the platform's internal id class through reflection. Any
	 * failure along the way returns 0.
	 */
	private static int getSystemIconId() {
		int result = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$id");
			Field field = c.getField("icon");
			field.setAccessible(true);
			result = field.getInt(null);
		} catch (Exception e) {
		}
		return result;
	}

	// quotes a value for use inside a single-quoted SQL literal
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Finds the name of the running process whose pid matches by scanning
	 * `getRunningAppProcesses()`. Returns null when no entry matches, or when the label lookup
	 * throws for the matching entry.
	 */
	private String getProcessName(int pid) {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		PackageManager pm = getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			try {
				if (info.pid == pid) {
					pm.getApplicationLabel(pm.getApplicationInfo(
							info.processName, PackageManager.GET_META_DATA));
					return info.processName;
				}
			} catch (Exception e) {
				CrashLogger.logError("get app name error:" + e.getMessage());
			}
		}
		return null;

	}

	/**
	 * Returns null until `onCreate` has stored the first instance.
	 */
	public static GuideMasterApp getInstance() {
		return sInstance;
	}

	public final CopyOnWriteArrayList<String> getGamePkgNames() {
		return gamePkgNames;
	}

	public final CopyOnWriteArrayList<GuideItem> getGamePkgInfos() {
		return gamePkgInfos;
	}

	public final boolean isEmConnected() {
		return emConnected;
	}

	// 获取关注用户信息
	public final CopyOnWriteArrayList<IdHolder> getFollowUsers() {
		// An empty list is treated as not loaded and is filled from the follow_user_id table. A
		// user who follows nobody therefore causes a database query on every call.
		if (followUsers.size() == 0) {
			followUsers.addAll(dbManager.getFollowUserDao()
					.queryFollowUsers());
		}
		return followUsers;
	}

	/**
	 * Rebuilds the table of installed game packages from a server request. `type` is sent as the
	 * request type, and `count` is passed to `AppPackages.getNewThirdPartyPackageInfos` together
	 * with the last scan time. Both the success and error paths end by reloading the in-memory
	 * lists from the table and broadcasting `local.GAMEPKG_SYNC_END_ACTION`.
	 */
	public final void syncGamePkgs(final int type, final int count) {
		gamePkgSyncing = true;

		final GamePkgDao gamePkgDao = getDbManager().getGamePkgDao();
		ArrayList<GuideItem> gamepkg_list = gamePkgDao
				.queryAllGamePkgs(false);
		final HashMap<String, GuideItem> pkgMap = new HashMap<String, GuideItem>();
		for (GuideItem guideItem : gamepkg_list) {
			// Existing rows are indexed by package name, which `GuideItem` keeps in its
			// description field. This lets rows that are kept reuse their stored float-circle flag
			// and launch time.
			pkgMap.put(guideItem.getDescription(), guideItem);
		}

		// -1 means no scan has ever completed; the request then sets `isFirstScan` to true.
		final long lastScanTime = prefs.getLong("pref_last_spkg_time",
				-1);

		List<PackageFlag> pkgs = AppPackages.getNewThirdPartyPackageInfos(this,
				lastScanTime, count);

		// Taken before the request is sent and stored only on success, so the next scan starts
		// from this moment, not from when the reply arrived.
		final long synMillis = System.currentTimeMillis();

		NewPickOutMyGameListRequest packageListRequest = new NewPickOutMyGameListRequest();
		// `Integer.MAX_VALUE` as the page count asks for every matching game in one reply.
		packageListRequest.getPage().setCount(Integer.MAX_VALUE);
		packageListRequest.typedParam().setType(type);
		packageListRequest.typedParam()
				.setIsFirstScan(lastScanTime < 0).setPkgNameList(pkgs);
		packageListRequest.send(new Callback() {

			@Override
			public void onSuccess(BasePojo result) {
				PagedResult pagedResult = (PagedResult) result;
				// The table is emptied before the new rows are built. If the insert below fails,
				// the table stays empty and the reload finds no packages.
				gamePkgDao.deleteAllGamePkgs();

				String cursor = DisplayUtil.getCurrentDateTime();
				boolean first = true;
				String insertSql = "";
				for (Object object : pagedResult.list) {
					GameInfo gamePkgInfo = (GameInfo) object;
					String packageName = gamePkgInfo.packageName;
					if (AppPackages.isPackageInstalled(
							GuideMasterApp.getInstance(), packageName)) {
						// Only games still installed on the device are written. A package not seen
						// before gets step count 1 (is_float_circle_open) and the current time
						// string as last_launch_time.
						GuideItem guideItem = pkgMap.get(packageName);
						if (guideItem == null) {
							guideItem = new GuideItem();
							guideItem.setStepCount(1);
							guideItem.setTitle(cursor);
						}
						guideItem.setDescription(packageName);
						guideItem.setGuideId(gamePkgInfo.gameId);
						guideItem.setCoverUrl(gamePkgInfo.gameName);
						guideItem.setSortOrder(gamePkgInfo.guideCount);
						guideItem.setLastPage(gamePkgInfo.questionCount);
						guideItem.setProgress(gamePkgInfo.gameZone);
						guideItem.setImageUrls(gamePkgInfo.aiderPkgList);
						guideItem.setPageCount(gamePkgInfo.forumId);

						// all rows go into one INSERT ... SELECT ... UNION SELECT statement
						if (first) {
							// Column order is game_id, forum_id, package_name, game_name,
							// is_float_circle_open, guide_count, question_count, game_zone,
							// last_launch_time, taken from guideId, pageCount, description,
							// coverUrl, stepCount, sortOrder, lastPage, progress and title.
							insertSql += "INSERT INTO 'gamepkg_list' SELECT NULL AS '_id' , '"
									+ escapeSql(guideItem.getGuideId()) + "' AS 'game_id' , '"
									+ escapeSql(guideItem.getPageCount()) + "' AS 'forum_id' , '"
									+ escapeSql(guideItem.getDescription()) + "' AS 'package_name' , '"
									+ escapeSql(guideItem.getCoverUrl()) + "' AS 'game_name' , '"
									+ escapeSql(guideItem.getStepCount()) + "' AS 'is_float_circle_open' , '"
									+ escapeSql(guideItem.getSortOrder()) + "' AS 'guide_count' , '"
									+ escapeSql(guideItem.getLastPage()) + "' AS 'question_count' , '"
									+ escapeSql(guideItem.getProgress()) + "' AS 'game_zone' , '"
									+ escapeSql(guideItem.getTitle()) + "' AS 'last_launch_time'";
						} else {
							// `UNION` keeps one copy of rows that are identical in every column,
							// so two identical entries become one row.
							insertSql += " UNION SELECT NULL , '"
									+ escapeSql(guideItem.getGuideId()) + "' , '"
									+ escapeSql(guideItem.getPageCount()) + "' , '"
									+ escapeSql(guideItem.getDescription()) + "' , '"
									+ escapeSql(guideItem.getCoverUrl()) + "' , '"
									+ escapeSql(guideItem.getStepCount()) + "' , '"
									+ escapeSql(guideItem.getSortOrder()) + "' , '"
									+ escapeSql(guideItem.getLastPage()) + "' , '"
									+ escapeSql(guideItem.getProgress()) + "' , '"
									+ escapeSql(guideItem.getTitle()) + "'";
						}
						first = false;
					}
				}

				// An empty string means no returned game is installed, so nothing is executed.
				// Insert errors are swallowed, and the reload below shows whatever the table
				// holds.
				if (!TextUtils.isEmpty(insertSql)) {
					try {
						gamePkgDao.getWritableDb().execSQL(insertSql);
					} catch (Exception e) {
					}
				}
				// Both lists are cleared and refilled from the same query, so
				// `gamePkgNames.get(i)` and `gamePkgInfos.get(i)` describe the same package. Each
				// item also gets its icon from the installed package.
				GuideMasterApp.this.gamePkgNames.clear();
				GuideMasterApp.this.gamePkgInfos.clear();
				for (GuideItem guideItem : gamePkgDao.queryAllGamePkgs(true)) {
					guideItem.setIcon(AppPackages.getPackageIcon(
							GuideMasterApp.getInstance(),
							guideItem.getDescription()));
					GuideMasterApp.this.gamePkgNames.add(guideItem
							.getDescription());
					GuideMasterApp.this.gamePkgInfos.add(guideItem);
				}

				// The scan time is saved only on success. After an error, the next call sends the
				// same `lastScanTime` again.
				prefs.edit()
						.putLong("pref_last_spkg_time", synMillis)
						.commit();
				// Cleared before the end broadcast, so receivers already see the sync as finished.
				gamePkgSyncing = false;
				LocalBroadcastManager.getInstance(GuideMasterApp.this)
						.sendBroadcast(
								new Intent("local.GAMEPKG_SYNC_END_ACTION"));
			}

			@Override
			public void onError(Exception ex) {
				// Failure leaves the table untouched and only reloads the lists and icons from it.
				// The broadcast is the same as on success.
				GuideMasterApp.this.gamePkgNames.clear();
				GuideMasterApp.this.gamePkgInfos.clear();
				for (GuideItem guideItem : gamePkgDao.queryAllGamePkgs(true)) {
					guideItem.setIcon(AppPackages.getPackageIcon(
							GuideMasterApp.getInstance(),
							guideItem.getDescription()));
					GuideMasterApp.this.gamePkgNames.add(guideItem
							.getDescription());
					GuideMasterApp.this.gamePkgInfos.add(guideItem);
				}

				gamePkgSyncing = false;
				LocalBroadcastManager.getInstance(GuideMasterApp.this)
						.sendBroadcast(
								new Intent("local.GAMEPKG_SYNC_END_ACTION"));
			}
		});
	}

	public final void setCurrentUser(UserPojo currentUser) {
		this.currentUser = currentUser;
	}

	public final void addFollowUser(IdHolder user) {
		followUsers.add(user);
	}

	public final void addFollowGroup(StringId followGroup) {
		followGroups.add(followGroup);
	}

	public final void setMainClass(Class mainClass) {
		this.mainClass = mainClass;
	}

	public final void addFollowUsers(List<IdHolder> list) {
		followUsers.addAll(list);
	}

	public final void setNoticeOn(boolean noticeOn) {
		this.noticeOn = noticeOn;
	}

	/**
	 * Tests the bits of `guideId` against the stored mask and returns true only when none of them
	 * is set. For example, with a mask of 5, id 4 gives 5 & 4 = 4, which is false, and id 2 gives
	 * 0, which is true.
	 */
	public final boolean isGuideStored(int guideId) {
		int flag = (prefs.getInt("pref_all_guide_store", 0) & guideId);
		return flag == 0;
	}

	public final void clearFollowUsers() {
		followUsers.clear();
	}

	/**
	 * ORs the bits of `guideId` into the stored mask; for example, a mask of 5 marked with 2
	 * becomes 7. Marking the same id twice leaves the mask unchanged.
	 */
	public final void markGuideStored(int guideId) {
		int set = (prefs.getInt("pref_all_guide_store", 0) | guideId);
		prefs.edit().putInt("pref_all_guide_store", set).commit();
	}

	/**
	 * Removes only the first entry whose id equals the given user's id. Nothing happens when no id
	 * matches.
	 */
	public final void removeFollowUser(IdHolder user) {
		int index = -1;
		for (int i = 0; i < followUsers.size(); i++) {
			if (user.id.equals(followUsers.get(i).id)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			followUsers.remove(index);
		}
	}

	/**
	 * Same first-match removal as `removeFollowUser`, comparing the string group ids.
	 */
	public final void removeFollowGroup(StringId followGroup) {
		int index = -1;
		for (int i = 0; i < followGroups.size(); i++) {
			if (followGroup.id.equals(followGroups.get(i).id)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			followGroups.remove(index);
		}
	}

	public final void setLoginClass(Class loginClass) {
		this.loginClass = loginClass;
	}

	public final void addFollowGroups(List<StringId> list) {
		followGroups.addAll(list);
	}

	public final void setFollowNoticeOn(boolean followNoticeOn) {
		this.followNoticeOn = followNoticeOn;
	}

	public final CopyOnWriteArrayList<StringId> getFollowGroups() {

		// An empty list is treated as not loaded and is filled from the follow_group_id table on
		// each call until it holds something.
		if (followGroups.size() == 0) {
			followGroups.addAll(dbManager.getFollowGroupDao().getFollowGroups());
		}
		return followGroups;

	}

	public final synchronized void setUnreadNoticeCount(int unreadNoticeCount) {
		this.unreadNoticeCount = unreadNoticeCount;
	}

	public final void setChatNoticeOn(boolean chatNoticeOn) {
		this.chatNoticeOn = chatNoticeOn;
	}

	/**
	 * Replaces the followed-group table and list with the server's list. On failure the list is
	 * rebuilt from the table instead. The callback may be null.
	 */
	public final void syncFollowGroups(final StateCallback callback) {
		UserJoinGroupIdListRequest request = new UserJoinGroupIdListRequest();
		request.send(new Callback() {
			@Override
			public void onSuccess(BasePojo result) {
				PagedResult pagedResult = (PagedResult) result;

				final FollowGroupDao followGroupDao = getDbManager()
						.getFollowGroupDao();
				// The table and the list are cleared before the new ids are added, so a failed
				// insert leaves the list filled but the table empty.
				followGroupDao.clear();
				clearFollowGroups();

				boolean first = true;
				String insertSql = "";
				for (Object object : pagedResult.list) {
					StringId followGroup = (StringId) object;
					String groupId = followGroup.id;
					// all rows go into one INSERT ... SELECT ... UNION SELECT statement
					if (first) {
						insertSql += "INSERT INTO 'follow_group_id' SELECT NULL AS 'id' , '"
								+ escapeSql(groupId) + "' AS 'group_id'";
					} else {
						insertSql += " UNION SELECT NULL , '" + escapeSql(groupId) + "'";
					}
					first = false;

					// Adding through `getFollowGroups()` means the first add can trigger its lazy
					// reload, which reads the table cleared just above.
					getFollowGroups().add(followGroup);
				}

				if (!TextUtils.isEmpty(insertSql)) {
					try {
						followGroupDao.getWritableDb().execSQL(insertSql);
					} catch (Exception e) {
					}
				}

				// `onEnabled` runs even when the insert failed, because insert errors are
				// swallowed just above.
				if (callback != null) {
					callback.onEnabled();
				}
			}

			@Override
			public void onError(Exception ex) {
				// The server failed, so the list is rebuilt from whatever the table holds and
				// `onDisabled` is reported.
				clearFollowGroups();
				FollowGroupDao followGroupDao = getDbManager()
						.getFollowGroupDao();
				addFollowGroups(followGroupDao.getFollowGroups());
				if (callback != null) {
					callback.onDisabled();
				}
			}
		});
	}

	public final synchronized void setUnreadFollowCount(int followNum) {
		this.unreadFollowCount = followNum;
	}

	public final void setListNoticeOn(boolean listNoticeOn) {
		this.listNoticeOn = listNoticeOn;
	}

	/**
	 * Same flow as `syncFollowGroups`, applied to followed users and the follow_user_id table.
	 */
	public final void syncFollowUsers(final StateCallback callback) {
		UserFollowIdListRequest request = new UserFollowIdListRequest();
		request.send(new Callback() {
			@Override
			public void onSuccess(BasePojo result) {
				PagedResult pagedResult = (PagedResult) result;

				clearFollowUsers();

				final FollowUserDao followUserDao = getDbManager()
						.getFollowUserDao();
				followUserDao.deleteAllFollowUsers();
				// The list is already empty after `clearFollowUsers()`, so this call runs the lazy
				// table reload once more, right after the table was emptied.
				getFollowUsers().clear();

				boolean first = true;
				String insertSql = "";
				for (Object object : pagedResult.list) {
					IdHolder followUser = (IdHolder) object;
					// The id is unboxed to an `int` and written into the quoted literal without
					// escaping, because a number contains no quote characters.
					int userId = followUser.id;
					// all rows go into one INSERT ... SELECT ... UNION SELECT statement
					if (first) {
						insertSql += "INSERT INTO 'follow_user_id' SELECT NULL AS 'id' , '"
								+ userId + "' AS 'user_id'";
					} else {
						insertSql += " UNION SELECT NULL , '" + userId + "'";
					}
					first = false;

					getFollowUsers().add(followUser);
				}

				if (!TextUtils.isEmpty(insertSql)) {
					try {
						followUserDao.getWritableDb().execSQL(insertSql);
					} catch (Exception e) {
					}
				}

				if (callback != null) {
					callback.onEnabled();
				}
			}

			@Override
			public void onError(Exception ex) {
				// `getFollowUsers()` may first reload from the table; the list is then cleared and
				// filled from the table exactly once.
				getFollowUsers().clear();
				FollowUserDao followUserDao = getDbManager()
						.getFollowUserDao();
				addFollowUsers(followUserDao.queryFollowUsers());
				if (callback != null) {
					callback.onDisabled();
				}
			}
		});
	}

	public final synchronized void setUnreadMyCount(int unreadMyCount) {
		this.unreadMyCount = unreadMyCount;
	}

	public final void setEmConnected(boolean connected) {
		this.emConnected = connected;
	}

	public final void clearFollowGroups() {
		followGroups.clear();
	}

	public final boolean isNoticeOn() {
		return noticeOn;
	}

	public final boolean isFollowNoticeOn() {
		return followNoticeOn;
	}

	public final boolean isChatNoticeOn() {
		return chatNoticeOn;
	}

	public final Class getMainClass() {
		return mainClass;
	}

	public final boolean isListNoticeOn() {
		return listNoticeOn;
	}

	public final boolean isFirstIn() {
		return firstInFlag;
	}

	public final SharedPreferences getPrefs() {
		return prefs;
	}

	public final CopyOnWriteArrayList<String> getFilterWords() {
		if (filterWords.size() == 0) {
			filterWords.addAll(getDbManager().getFilterWordDao()
					.queryFilterWords());
		}
		return filterWords;
	}

	/**
	 * Runs once per process in practice: later calls see `sInstance` already set and skip
	 * everything, including `super.onCreate()`. Fields are assigned before the background task
	 * starts, because that task uses `prefs` and the lists.
	 */
	@Override
	public void onCreate() {
		if (sInstance == null) {
			super.onCreate();

			// When external storage is mounted, files go to `FileStore.rootDir` and the internal
			// directory is deleted. Otherwise the internal directory is prepared and used as the
			// base.
			dataDir = getFilesDir().getParent() + File.separator
					+ FileStore.dirSuffix;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				FileStore.baseDir = FileStore.rootDir;
				FileStore.deleteFileAt(dataDir);
			} else {
				FileStore.baseDir = FileStore.initBaseDir(dataDir);
			}

			MobclickAgent.setDebugMode(false);
			sInstance = this;
			prefs = getSharedPreferences("GuideMasterApp",
					MODE_PRIVATE);
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.init(getApplicationContext());

			gamePkgNames = new CopyOnWriteArrayList<String>();
			gamePkgInfos = new CopyOnWriteArrayList<GuideItem>();
			followUsers = new CopyOnWriteArrayList<IdHolder>();
			filterWords = new CopyOnWriteArrayList<String>();

			// Database opening, export loading, the bridge, the filter-word scan, the package sync
			// and the service start all run off the main thread, in this order. The database is
			// opened first because the later steps read from it.
			ThreadUtil.runInBackground(new Runnable() {

				@Override
				public void run() {
					getDbManager();
					dbManager.getDbHelper().getReadableDatabase();

					UriBuilder.loadExports(getApplicationContext());

					WebBridge.init();

					scanFilterWords();

					// Type 1 and count 1 are fixed for this startup sync.
					syncGamePkgs(1, 1);

					final Intent fakeIntent = new Intent(GuideMasterApp.this,
							FakeService.class);
					startService(fakeIntent);
					KeepAliveService.registerService(CorePollService.class);
					KeepAliveService.scheduleAlarm(true, GuideMasterApp.this);
				}
			});

			// Xiaomi devices or MIUI V5
			String manufacturer = Build.MANUFACTURER;
			String miuiVersionName = System
					.getProperty("ro.miui.ui.version.name");
			// The device counts as matching when the manufacturer is exactly "Xiaomi" or the
			// property read here equals "V5".
			boolean isMiui = manufacturer.equals("Xiaomi")
					|| miuiVersionName != null && miuiVersionName.equals("V5");

			// True only when the stored first-in flag (default true) is still set and the device
			// check above matched.
			firstInFlag = prefs.getBoolean("pref_is_first_in", true)
					&& isMiui;

			// Registered with the Wi-Fi state and connectivity actions; `ConnectivityReceiver`
			// handles both.
			final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
			IntentFilter intentFilter = new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION);
			intentFilter
					.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, intentFilter);

			// init easemob
			String processName = getProcessName(android.os.Process.myPid());
			// The chat SDK and its receivers are set up only when the process name could be found
			// and is not empty.
			if (processName != null && !processName.equals("")) {
				EMChat.getInstance().init(GuideMasterApp.this);
				EMChat.getInstance().setDebugMode(false);

				EMChatOptions chatOptions = EMChatManager.getInstance()
						.getChatOptions();
				chatOptions.setAcceptInvitationAlways(false);
				chatOptions.setShowNotificationInBackgroud(false);
				// 设置收到消息是否有新消息提示音
				chatOptions.setNoticeBySound(false);
				// 设置收到消息是否有震动
				chatOptions.setNoticedByVibrate(false);

				IntentFilter msgFilter = new IntentFilter(
						EMChatManager.getInstance()
								.getNewMessageBroadcastAction());
				// Priority 3 places `NewMessageReceiver` ahead of lower-priority receivers of this
				// ordered broadcast, so its `abortBroadcast()` can stop them.
				msgFilter.setPriority(3);
				registerReceiver(new NewMessageReceiver(),
						msgFilter);

				// 注册一个语音电话拨打状态监听
				IntentFilter callFilter = new IntentFilter(
						EMChatManager
								.getInstance()
								.getIncomingVoiceCallBroadcastAction());
				registerReceiver(new VoiceCallReceiver(), callFilter);

				IntentFilter cmdFilter = new IntentFilter(
						EMChatManager.getInstance()
								.getCmdMessageBroadcastAction());
				registerReceiver(new CmdMessageReceiver(), cmdFilter);

				// 注册一个连接状态的listener
				EMChatManager.getInstance().addConnectionListener(
						new ConnectionListener());

				// Marks SDK setup as finished after all receivers and the listener are registered.
				EMChat.getInstance().setAppInited();

				// Cached conversations and groups are loaded only when the last connection event
				// recorded a login.
				if (prefs.getBoolean("is_login_hx", false)) {
					EMChatManager.getInstance().loadAllConversations();
					EMGroupManager.getInstance().loadAllGroups();
				}
			}

			// Receivers registered without a handler run on the main thread, so none can fire
			// before `onCreate` returns. By then the notification manager and sound pool below
			// already exist.
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// One stream at a time on the system stream; the ringtone is loaded with priority 1
			// and later played as sample ID 1.
			soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
			soundPool.load(GuideMasterApp.this, R.raw.ringtone,
					1);
		}
	}

	/**
	 * Downloads the word list at most once per `scanIntervalMs`, replacing the filter_word table
	 * and the in-memory list. When the interval has not passed, nothing is fetched and the list
	 * stays as it is.
	 */
	public final void scanFilterWords() {
		final FilterWordDao filterWordDao = getDbManager().getFilterWordDao();
		// -1 makes the difference larger than the interval, so the first call always downloads.
		final long lastScanTime = prefs.getLong("last_scan_filter_word_time", -1);
		// For example, a scan two days ago gives 172,800,000 ms, which is below 259,200,000, so no
		// request is sent.
		if (System.currentTimeMillis() - lastScanTime > scanIntervalMs) {
			GetFilterWordsRequest request = new GetFilterWordsRequest();
			request.send(new Callback() {
				@Override
				public void onSuccess(BasePojo result) {
					PagedResult pagedResult = (PagedResult) result;
					// 删除本地所有过滤关键字,缓存最新关键字
					filterWordDao.deleteAllFilterWords();
					// The list is refilled during the loop, so it holds the new words even if the
					// insert below fails.
					filterWords.clear();
					boolean first = true;
					String insertSql = "";
					for (Object object : pagedResult.list) {
						String filterWord = (String) object;
						// all rows go into one INSERT ... SELECT ... UNION SELECT statement
						if (first) {
							insertSql += "INSERT INTO 'filter_word' SELECT NULL AS 'id' , '"
									+ escapeSql(filterWord) + "' AS 'content'";
						} else {
							insertSql += " UNION SELECT NULL , '" + escapeSql(filterWord) + "'";
						}
						first = false;
						GuideMasterApp.this.filterWords.add(filterWord);
					}
					// An empty reply leaves the table and the list empty and still records the
					// scan time.
					if (!TextUtils.isEmpty(insertSql)) {
						try {
							filterWordDao.getWritableDb().execSQL(insertSql);
						} catch (Exception e) {
							CrashLogger.logError("insert filter words error:"
									+ e.getMessage());
							return;
						}
					}

					// The time is stored only after a successful download and a successful
					// insert, so a failed insert is tried again on the next call.
					prefs.edit().putLong("last_scan_filter_word_time", System.currentTimeMillis()).commit();
				}

				// A failed download reloads the list from the table without touching the stored
				// time, so the next call tries again.
				@Override
				public void onError(Exception ex) {
					filterWords.clear();
					filterWords.addAll(filterWordDao.queryFilterWords());
				}
			});
		}
	}

	/**
	 * Synchronized so the background startup task and other threads create only one database
	 * object. It is built on `sInstance`, so it must not be called before `onCreate` has set it.
	 */
	public final synchronized GuideDatabase getDbManager() {
		if (dbManager == null) {
			dbManager = new GuideDatabase(new GuideDbHelper(sInstance));
		}
		return dbManager;
	}

	public final boolean isLoggedIn() {
		return currentUser != null;
	}

	/**
	 * Requires a logged-in user; with `currentUser` null, the first field write throws. The
	 * account row is saved as offline with no session id before the user is cleared and listeners
	 * are told.
	 */
	public final void logout() {
		UserPojo user = currentUser;
		user.isOnline = 0;
		user.isUsing = 0;
		user.sid = null;
		dbManager.getAccountDao().update(user);
		currentUser = null;
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("local.USER_STATE_CHANGE_ACTION"));
	}

	public final UserPojo getCurrentUser() {
		return currentUser;
	}

	/**
	 * These getters return 0 while logged out but keep the stored counts, which come back after
	 * the next login unless they are reset.
	 */
	public final synchronized int getUnreadNoticeCount() {
		return currentUser == null ? 0 : unreadNoticeCount;
	}

	public final synchronized int getUnreadFollowCount() {
		return currentUser == null ? 0 : unreadFollowCount;
	}

	public final synchronized int getUnreadMyCount() {
		return currentUser == null ? 0 : unreadMyCount;
	}

	/**
	 * Returns 0 when logged out or when the chat SDK is not connected. With `pref_is_not_faze` on,
	 * it sums the unread counts of conversations with followed users only; otherwise it uses the
	 * SDK's total.
	 */
	public final synchronized int getUnreadMsgCount() {
		if (currentUser == null || !EMChatManager.getInstance().isConnected()) {
			return 0;
		}

		int unreadMsgCount = 0;
		if (getPrefs().getBoolean("pref_is_not_faze", false)) {
			for (IdHolder user : followUsers) {
				EMConversation conversation = EMChatManager.getInstance()
						.getConversation(String.valueOf(user.id));
				unreadMsgCount += conversation.getUnreadMsgCount();
			}
		} else {
			unreadMsgCount = EMChatManager.getInstance().getUnreadMsgsCount();
		}
		return unreadMsgCount;
	}

	/**
	 * Sums the four unread counters. The nested calls are synchronized on the same object, which
	 * Java locks allow re-entering.
	 */
	public final synchronized int getTotalUnreadCount() {
		return currentUser == null ? 0 : getUnreadFollowCount()
				+ getUnreadNoticeCount() + getUnreadMyCount()
				+ getUnreadMsgCount();
	}

	/**
	 * Resets the follow, notice and "my" counts only; the chat count comes from the SDK.
	 */
	public final synchronized void resetUnreadCounts() {
		setUnreadFollowCount(0);
		setUnreadNoticeCount(0);
		setUnreadMyCount(0);
	}

	/**
	 * Reacts to Wi-Fi state changes while the floating dialog is shown, and reports the move from
	 * no network to a connected network through `local.CONNECT_CHANGE_ACTION`.
	 */
	final class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// Wi-Fi on and off is only reported while the floating dialog is visible. The
				// toast and the dialog's Wi-Fi checkbox then follow the new state, and other
				// states such as enabling are ignored.
				if (!FloatWindowManager.isDialogShowing()) {
					return;
				}
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						-1);

				CenterDialog dialog = FloatWindowManager.getDialog();

				switch (wifiState) {
				case WifiManager.WIFI_STATE_ENABLED:
					Toast.makeText(GuideMasterApp.this,
							getString(R.string.app_wifi_opened),
							Toast.LENGTH_SHORT).show();
					if (dialog != null) {
						dialog.setWifiCbCheck(true);
					}
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					Toast.makeText(GuideMasterApp.this, getString(R.string.app_wifi_closed), Toast.LENGTH_SHORT).show();
					if (dialog != null) {
						dialog.setWifiCbCheck(false);
					}
					break;
				}
			}

			if (android.net.ConnectivityManager.CONNECTIVITY_ACTION
					.equals(action)) {

				// Drops the flag when the device reports no network, so the next connected network
				// broadcasts again.
				if (!DeviceUtil.isNetworkAvailable()) {
					networkConnected = false;
				}

				// The scan runs only while the flag is false. The flag starts false, so the first
				// event with a connected network broadcasts, and later events while still
				// connected send nothing.
				if (!networkConnected) {
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectivityManager != null) {
						NetworkInfo[] networks = connectivityManager
								.getAllNetworkInfo();
						// The first network in the CONNECTED state sets the flag and sends a
						// single broadcast; the loop stops there.
						for (int i = 0; i < networks.length; i++) {
							NetworkInfo.State state = networks[i].getState();
							if (NetworkInfo.State.CONNECTED == state) {
								networkConnected = true;
								LocalBroadcastManager.getInstance(
										GuideMasterApp.this).sendBroadcast(
										new Intent(
												"local.CONNECT_CHANGE_ACTION"));
								break;
							}
						}
					}
				}
			}
		}
	}
}
