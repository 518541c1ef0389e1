/*
 * Keeps registered service classes running and relays package install and removal events.
 * scheduleAlarm can start every registered class, then sets a repeating 9-second alarm aimed back
 * at this receiver. On each alarm broadcast it waits 2 seconds on a background thread, starts any
 * registered service missing from the running-services list, and re-arms the alarm if it started
 * one. Every broadcast also triggers a filter-word scan. Add or remove events for other packages
 * sync game packages and notify in-process listeners.
 */
package com.velnebex.guidemaster.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时器
 * 
 * 
 */
public class KeepAliveService extends BroadcastReceiver {

	/**
	 * Static registry filled by registerService. Null and duplicate classes are ignored.
	 */
	private static List<Class<?>> serviceClasses = new ArrayList<Class<?>>();

	static final String ALARM_ACTION = KeepAliveService.class.getName();

	public static synchronized void registerService(Class<?> cls) {
		if (cls != null && !serviceClasses.contains(cls)) {
			serviceClasses.add(cls);
		}
	}

	public static void scheduleAlarm(boolean kickOffService, Context context) {
		if (kickOffService) {
			for (Class<?> cls : serviceClasses) {
				context.startService(new Intent(context, cls));
			}
		}
		Intent alarmIntent = new Intent(context, KeepAliveService.class);
		alarmIntent.setAction(ALARM_ACTION);
		// Request code 0 and no flags mean repeated calls reuse the same PendingIntent, so
		// setRepeating replaces the earlier alarm instead of adding another.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 每9秒唤醒一次
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstime, 9 * 1000, sender);
	}

	/**
	 * Scans up to 1000 running services for an exact class-name match. Any exception, including a
	 * returned list that is not an ArrayList, yields false.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		try {
			ActivityManager activityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager
					.getRunningServices(1000);
			if (!(serviceList.size() > 0)) {
				return false;
			}

			for (int i = 0; i < serviceList.size(); i++) {
				if (serviceList.get(i).service.getClassName().equals(className)) {
					isRunning = true;
					break;
				}

			}
		} catch (Exception e) {
			return false;

		}
		return isRunning;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// 2s后检查服务是否在运行，未运行则重启

		ThreadUtil.runInBackground(new Runnable() {

			@Override
			public final void run() {
				SystemClock.sleep(2 * 1000);

				// The 2-second sleep runs for every broadcast, but only the alarm action leads to
				// the service check.
				if (intent.getAction().equals(ALARM_ACTION)) {
					Boolean needSchedule = false;
					for (Class<?> cls : serviceClasses) {
						if (!isServiceRunning(context, cls.getName())) {
							context.startService(new Intent(context, cls));
							needSchedule = true;
						}
					}
					if (needSchedule) {
						scheduleAlarm(false, context);
					}
				}
			}
		});

		// 扫秒关键字
		GuideMasterApp.getInstance().scanFilterWords();

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
				|| intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {

			// Events for the app's own package are skipped. Removal passes 0 to syncGamePkgs and
			// sets isUnstall to 1. Install passes 1 and sets isUnstall to 0. The package data
			// string goes along as pkgName.
			if (!intent.getDataString().equals("package:com.velnebex.guidemaster")) {
				ThreadUtil.runInBackground(new Runnable() {

					@Override
					public final void run() {
						Intent intent1 = new Intent("local.APP_ADD_ACTION");
						if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
							intent1.putExtra("isUnstall", 1);
							GuideMasterApp.getInstance().syncGamePkgs(2, 0);
						} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
							intent1.putExtra("isUnstall", 0);
							GuideMasterApp.getInstance().syncGamePkgs(2, 1);
						}
						intent1.putExtra("pkgName", intent.getDataString());
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
					}
				});
			}
		}

	}

}
