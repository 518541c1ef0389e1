/*
 * Pulls the notice list from the server, turns entries into system notifications, and handles taps
 * and dismissals of those notifications as broadcasts back to itself. requestNotices sends the
 * request, and its callback stores unread counts, picks at most one personal-message category to
 * notify and shows any entry flagged for popping through showNotice. Each notification carries a
 * PendingIntent that broadcasts to onReceive, which opens a page on a tap or re-arms a category
 * flag on a dismissal. The chat, follow and notice flags on the app object gate repeat
 * notifications: requestNotices clears a flag after showing that category, and taps, dismissals or
 * showNotice set it again.
 */
package com.velnebex.guidemaster.business;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.NoticePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.PullNoticeListRequest;
import com.velnebex.guidemaster.page.AppDetailPage;
import com.velnebex.guidemaster.page.GameGiftPage;
import com.velnebex.guidemaster.page.MyNoticePage;
import com.velnebex.guidemaster.page.WebAppPage;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.DownloadService;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public class AppSyncNotice extends BroadcastReceiver{
	private GuideMasterApp app;
	private PullNoticeListRequest requestSender;
	private Context context;
	private NotificationManager notificationManager;
	private LocalBroadcastManager localBroadcastManager;
	private int iconId;
	private final int NOTIFY_ID_START = 16;
	private final int PENDING_CODE_START = 4;
	/**
	 * Id passed to NotificationManager.notify, post-incremented per notification so each one stays
	 * separate instead of replacing the last; showNotice resets it to 16 once int overflow makes
	 * it negative.
	 */
	private int notifyId = NOTIFY_ID_START;
	/**
	 * Request code for PendingIntent.getBroadcast; distinct codes keep a later notification's
	 * FLAG_CANCEL_CURRENT from cancelling an earlier one's intent and extras. A personal notice
	 * with a delete intent uses two codes.
	 */
	private int pendingCode = PENDING_CODE_START;
	
	/**
	 * Compared against NoticePojo.type in both showNotice and onReceive.
	 */
	private final int TYPE_UPDATE = 1;
	private final int TYPE_APP = 2;
	private final int TYPE_GAME_GIFT = 3;
	private final int TYPE_ACTIVITY = 4;
	private final int TYPE_MY_NOTICE = 5;
	
	private final String NOTICE_EXTRA_KEY = "notice_intent";
	private final String TOKEN_EXTRA_KEY = "notice_token";
	/**
	 * Random per-instance value put into every intent this class builds; onReceive drops any
	 * broadcast whose token differs, because the receiver listens for these actions on the context
	 * rather than locally.
	 */
	private final String noticeToken = UUID.randomUUID().toString();
	
	public AppSyncNotice(Context context){
		app = GuideMasterApp.getInstance();
		this.context = context;
		requestSender = new PullNoticeListRequest();
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		// Registered through the Context rather than LocalBroadcastManager because the
		// PendingIntents fire as ordinary broadcasts; the receiver stays registered until
		// unregister is called.
		IntentFilter filter = new IntentFilter("com.velnebex.guidemaster.action.NOTICE_PUSH_ACTION");
		IntentFilter deletedFilter = new IntentFilter("local.BROADCAST_DELETED_ACTION");
		context.registerReceiver(this, filter);
		context.registerReceiver(this, deletedFilter);
		// Looked up once; 0 if the internal id cannot be read.
		iconId = findSystemIconId();
	}
	
	// popType: 11 comment, 12 message, 13 reply, -1 none
	@SuppressWarnings("deprecation")
	private void showNotice(NoticePojo item, int popType){
		// Both counters only grow, so after int overflow they wrap negative and are restarted at
		// their start values.
		if(pendingCode < 0){
			pendingCode = PENDING_CODE_START;
		}
		
		if(notifyId < 0){
			notifyId = NOTIFY_ID_START;
		}
		
		// Logs a shown-event per type. For personal notices the first nonzero count in the order
		// custom, reply, comment picks the label and sets that category's flag back on;
		// requestNotices clears its own flag after this returns, so reply=2 with custom=0 ends
		// with the chat flag off.
		switch (item.type.intValue()) {
		case TYPE_UPDATE:
			MobclickAgent.onEvent(context, "notice_listshow", "update");
			break;
		case TYPE_APP:
			MobclickAgent.onEvent(context, "notice_listshow", "other");
			break;
		case TYPE_GAME_GIFT:
			MobclickAgent.onEvent(context, "notice_listshow", "other");
			break;
		case TYPE_ACTIVITY:
			MobclickAgent.onEvent(context, "notice_listshow", "activity");
			break;
		case TYPE_MY_NOTICE:
			if(item.newCustomCount.intValue() > 0){
				MobclickAgent.onEvent(context, "notice_listshow", "other");
				app.setNoticeOn(true);
			}else if(item.newReplyCount.intValue() > 0){
				MobclickAgent.onEvent(context, "notice_listshow", "reply");
				app.setChatNoticeOn(true);
			}else if(item.newCommentCount.intValue() > 0){
				MobclickAgent.onEvent(context, "notice_listshow", "comment");
				app.setFollowNoticeOn(true);
			}
			break;
		default:
			break;
		}

		Intent intent = new Intent();
		intent.setAction("com.velnebex.guidemaster.action.NOTICE_PUSH_ACTION");
		intent.setPackage(context.getPackageName());
		intent.putExtra(TOKEN_EXTRA_KEY, noticeToken);
		intent.putExtra(NOTICE_EXTRA_KEY, item);
		// The whole item is parcelled into the extras so onReceive can rebuild it when the
		// notification is tapped.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pendingCode++, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.icon_notify)
			.setContentTitle(item.title)
			.setContentText(item.content)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent);
		// Only personal notices raised by requestNotices (popType 11 to 13) get a delete intent;
		// swiping one away makes onReceive set that category's flag again so a later poll can
		// notify it.
		if(item.type.intValue() == TYPE_MY_NOTICE && popType != -1){
			Intent deletedIntent = new Intent("local.BROADCAST_DELETED_ACTION");
			deletedIntent.setPackage(context.getPackageName());
			deletedIntent.putExtra(TOKEN_EXTRA_KEY, noticeToken);
			deletedIntent.putExtra("pop_type", popType);
			PendingIntent deletedPendingIntent = PendingIntent.getBroadcast(context, pendingCode++, deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setDeleteIntent(deletedPendingIntent);
		}
		
		SharedPreferences prefs = app.getPrefs();
		boolean noticeIsOpen = prefs.getBoolean("pref_notice_open", true);
		// && binds tighter than ||, so every type other than personal notices gets sound
		// regardless of preferences, while personal ones need both the master and voice
		// preferences on; type 2 with all preferences off still plays sound.
		if(noticeIsOpen && prefs.getBoolean("pref_notice_voice_open", false) || item.type.intValue() != TYPE_MY_NOTICE){
			builder.setSound(Uri.parse("android.resource://" + app.getPackageName() + "/2131034113"));
		}
		
		// Same precedence as the sound check; the pattern follows Android's delay/on alternation
		// in milliseconds: wait 300, buzz 100, wait 300, buzz 100.
		if(noticeIsOpen && prefs.getBoolean("pref_notice_vibrate_open",  false) || item.type.intValue() != TYPE_MY_NOTICE){
			long[] mVibratePattern = {300,100,300,100};
			builder.setVibrate(mVibratePattern);
		}
		
		Notification notification = builder.getNotification();
		// Null when the app runs at target API 24 or later (no prebuilt content view).
		if (notification.contentView != null)
			notification.contentView.setImageViewResource(iconId, R.drawable.icon_smooth);
		notificationManager.notify(notifyId++, notification);
	}
	
	/**
	 * Reads the framework's internal icon view id by reflection; any exception leaves the result
	 * at 0.
	 */
	private static int findSystemIconId() {
		int res = 0;
		try {
			Class<?> idClass = Class.forName("com.android.internal.R$id");
			Field field = idClass.getField("icon");
			field.setAccessible(true);
			res = field.getInt(null);
		} catch (Exception e) { }
		return res;
	}
	
	/**
	 * Runs asynchronously; results arrive in the callback and errors are ignored.
	 */
	public final void requestNotices(){
		requestSender.send(new Callback() {
			
			@Override
			public final void onSuccess(BasePojo obj) {
				PagedResult result = (PagedResult) obj;
				List<NoticePojo> infos = result.list;
				// Entries are handled independently; a personal-notice entry can raise a category
				// notification here and a second one below when needPop is set.
				for(NoticePojo info : infos){
					if(info.type.intValue() == TYPE_MY_NOTICE){
						// Unread counts are stored whether or not a user is logged in.
						app.setUnreadNoticeCount(info.newCommentCount);
						app.setUnreadFollowCount(info.newReplyCount);
						app.setUnreadMyCount(info.newCustomCount);
						if(app.isLoggedIn()){
							localBroadcastManager.sendBroadcast(new Intent("local.MYNEWS_CHANGE_ACTION"));
							SharedPreferences prefs = app.getPrefs();
							if(prefs.getBoolean("pref_notice_open", true)){
								info.title = context.getString(R.string.notice_title);
								// At most one category is notified per entry, chosen in order
								// reply, comment, custom, and only when its count is positive, its
								// flag is on and its preference (default true) allows it; the flag
								// is cleared after showing so that category stays silent until it
								// is set again.
								if(info.newReplyCount > 0 && app.isChatNoticeOn() && prefs.getBoolean("pref_notice_reply", true)){
									info.content = context.getString(R.string.notice_content,
											info.newReplyCount, context.getString(R.string.notice_tab_reply));
									showNotice(info, 13);
									app.setChatNoticeOn(false);
								}else if(info.newCommentCount > 0 && app.isFollowNoticeOn() && prefs.getBoolean("pref_notice_comment", true)){
									info.content = context.getString(R.string.notice_content,
											info.newCommentCount, context.getString(R.string.notice_tab_comment));
									showNotice(info, 11);
									app.setFollowNoticeOn(false);
								}else if(info.newCustomCount > 0 && app.isNoticeOn() && prefs.getBoolean("pref_notice_msg", true)){
									info.content = context.getString(R.string.notice_content,
												info.newCustomCount, context.getString(R.string.notice_tab_system_msg));
									showNotice(info, 12);
									app.setNoticeOn(false);
								}
							}
						
							// The flower count is copied into the current user, saved through the
							// account DAO and announced locally only when positive.
							if(info.flowerCount > 0){
								app.getCurrentUser().flowerCount = info.flowerCount;
								app.getDbManager().getAccountDao().update(app.getCurrentUser());
								localBroadcastManager.sendBroadcast(new Intent("local.FLOWER_COUNT_CHANGE_ACTION"));
							}
						}
					}
					
					// popType -1 means these notifications never get a delete intent.
					if(info.needPop > 0){  // need pop
						showNotice(info, -1);
					}
				}
			}
			
			@Override
			public final void onError(Exception e) {
			}
		});
	}
	
	/**
	 * unregisterReceiver drops both registrations made in the constructor; calling it a second
	 * time throws IllegalArgumentException.
	 */
	public final void unregister(){
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		String action = intent.getAction();
		// Any broadcast without this instance's token, including one built by another instance, is
		// ignored.
		if(!noticeToken.equals(intent.getStringExtra(TOKEN_EXTRA_KEY))){
			return;
		}
		if(action.equals("local.BROADCAST_DELETED_ACTION")){
			// Maps popType back to its flag: 11 follow, 12 notice, 13 chat; -1 or any other value
			// changes nothing.
			int type = intent.getIntExtra("pop_type", -1);
			switch(type){
			case 11:
				app.setFollowNoticeOn(true);
				break;
			case 12:
				app.setNoticeOn(true);
				break;
			case 13:
				app.setChatNoticeOn(true);
				break;
			}
		}else if(action.equals("com.velnebex.guidemaster.action.NOTICE_PUSH_ACTION")){
			// Tap handling: the parcelled notice's type decides which page opens.
			NoticePojo notice = (NoticePojo) intent.getParcelableExtra(NOTICE_EXTRA_KEY);
			switch(notice.type){
			case TYPE_UPDATE: {
    			MobclickAgent.onEvent(context, "notice_listclick", "update");
    			//下载apk，按照push提供的apk路径进行下载
    			DownloadService.startDownload(context, 
    					0, 
    					context.getText(R.string.app_updating).toString(), 
    					context.getPackageName(), 
    					notice.pkgDownUrl, 
    					null);
                break;
            }
            case TYPE_APP: {
            	MobclickAgent.onEvent(context, "notice_listclick", "other");
            	//appdetail
            	Intent i = new Intent(context, AppDetailPage.class);
            	AppPojo appPojo = new AppPojo(notice.appId);
    			i.putExtra("app_pojo", appPojo);
    			PageNavigator.openWithBackStack(context, i);
                break;
            }
            case TYPE_GAME_GIFT:{
            	MobclickAgent.onEvent(context, "notice_listclick", "other");
            	Intent i = new Intent(context, GameGiftPage.class);
            	PageNavigator.openWithBackStack(context, i);
            	break;
            }
            case TYPE_ACTIVITY:{
            	MobclickAgent.onEvent(context, "notice_listclick", "activity");
            	Intent i = new Intent(c, WebAppPage.class);
            	i.putExtra("title", notice.title);
            	i.putExtra("flexible_url", notice.openUrl);
            	PageNavigator.openWithBackStack(context, i);
            	break;
            }
            case TYPE_MY_NOTICE:{
            	// selectType chooses the MyNoticePage tab: 3 for custom, 2 for reply, default 1
            	// kept for comments, checked in the same order as showNotice; the chosen
            	// category's flag is set on again.
            	int selectType = 1;
            	if(notice.newCustomCount > 0){
            		MobclickAgent.onEvent(context, "notice_listclick", "other");
            		selectType = 3;
            		app.setNoticeOn(true);
            	}else if(notice.newReplyCount > 0){
            		MobclickAgent.onEvent(context, "notice_listclick", "reply");
            		selectType = 2;
            		app.setChatNoticeOn(true);
            	}else if(notice.newCommentCount > 0){
            		MobclickAgent.onEvent(context, "notice_listclick", "comment");
            		app.setFollowNoticeOn(true);
            	}
            	Intent i = new Intent(c, MyNoticePage.class);
            	i.putExtra("select_type", selectType);
            	PageNavigator.openWithBackStack(context, i);
            	break;
            }
			}
		}
	}
}
