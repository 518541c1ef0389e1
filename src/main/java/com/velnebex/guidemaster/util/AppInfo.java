/*
 * Reads this app's package name, version name, version code and manifest meta-data from the
 * PackageManager, using the GuideMasterApp instance as context. Each getter caches its value in a
 * static field after the first successful lookup, and loadPackageInfo fetches one PackageInfo that
 * all three getters share. If the lookup fails, the getters return null or 0 and try again on the
 * next call.
 */
package com.velnebex.guidemaster.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnebex.guidemaster.GuideMasterApp;

public final class AppInfo {

	private static String packageName;
	private static String versionName;
	private static int versionCode;

	private static PackageInfo packageInfo;

	public static String getVersionName() {
		if (versionName != null) {
			return versionName;
		} else {
			loadPackageInfo();
			if (packageInfo != null) {
				versionName = packageInfo.versionName;
			}
			return versionName;
		}
	}

	public static int getVersionCode() {
		// Zero means "not loaded yet". Once packageInfo is cached, the reload step only re-reads
		// that object, so repeated calls stay cheap.
		if (versionCode != 0) {
			return versionCode;
		} else {
			loadPackageInfo();
			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
			}
			return versionCode;
		}
	}

	public static String getMetaDataString(String metaKey) {
		Context context = GuideMasterApp.getInstance();
		PackageManager pm = context.getPackageManager();
		// "unknown" is returned only when the package lookup throws. A key that is absent from the
		// meta-data makes getString return null instead.
		String key = "unknown";
		try {
			ApplicationInfo info = pm.getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			key = info.metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return key;
	}

	public static String getPackageName() {
		if (packageName != null) {
			return packageName;
		} else {
			loadPackageInfo();
			if (packageInfo != null) {
				packageName = packageInfo.packageName;
			}
			return packageName;
		}
	}

	private static void loadPackageInfo() {
		Context context = GuideMasterApp.getInstance();
		// The PackageInfo is fetched once and reused for the life of the process. After a failed
		// lookup it stays null, so every getter retries here.
		if (packageInfo == null) {
			PackageManager pm = context.getPackageManager();
			try {
				packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
