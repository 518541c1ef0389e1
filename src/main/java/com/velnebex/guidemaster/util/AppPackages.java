/*
 * Queries the PackageManager about installed apps: it lists user-installed packages, loads another
 * app's icon, opens its system settings page, and checks APK files and install status. The two
 * listing methods share a static cached package list and the queryStep counter, so a run of calls
 * reuses one snapshot instead of rescanning each time.
 */
package com.velnebex.guidemaster.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velnebex.guidemaster.io.remote.promise.pojo.PackageFlag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class AppPackages {

	/**
	 * 从这里开始计算querystep
	 */
	private static int queryStep = 0;

	private static List<PackageInfo> installedPackages;
	private static int rescanDelayMs = 3000;

	/**
	 * 获取设备中安装的包名列表(只获取第三方应用)
	 * 
	 * @param ctx
	 * @return
	 */
	public static List<String> getNewThirdPartyPackages(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		List<String> names = new ArrayList<String>();

		int flags = 0;
		
		// Trace of the shared counter: the first call loads the list. The next call (step 0)
		// rescans and moves the counter to 1. The call after that (step 1) schedules a timer that
		// resets it to 0 after rescanDelayMs (3000 ms). Later calls hit default and reuse the
		// cached list until the timer fires. Both listing methods advance the same counter.
		if(installedPackages == null){
			installedPackages = pm.getInstalledPackages(flags);
		}else{
			
			switch (queryStep++) {
			case 0:
				installedPackages = pm.getInstalledPackages(flags);
				break;
			case 1:
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						queryStep = 0;
					}
				}, rescanDelayMs);
				break;
			default:
				break;
			}
		}
		for (PackageInfo pkgInfo : installedPackages) {
			// Keeps only packages without FLAG_SYSTEM. The check firstInstallTime > 0 drops
			// entries with no recorded install time.
			if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					&& pkgInfo.firstInstallTime > 0) {
				names.add(pkgInfo.packageName);
			}
		}
		
		return names;

	}
	
	public static List<PackageFlag> getNewThirdPartyPackageInfos(Context ctx, long lastTime, int flag){
		PackageManager pm = ctx.getPackageManager();
		List<PackageFlag> pkgInfos = new ArrayList<PackageFlag>();
		
		int pkgFlags = 0;
		
		if(installedPackages == null){
			installedPackages = pm.getInstalledPackages(pkgFlags);
		}else{
			
			switch (queryStep++) {
			case 0:
				installedPackages = pm.getInstalledPackages(pkgFlags);
				break;
			case 1:
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						queryStep = 0;
					}
				}, rescanDelayMs);
				break;
			default:
				break;
			}
		}
		for (PackageInfo pkgInfo : installedPackages) {
			// Only apps first installed after lastTime are kept; this uses the same millisecond
			// clock as firstInstallTime. Each result carries the caller's flag unchanged.
			if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					&& pkgInfo.firstInstallTime > lastTime) {
				PackageFlag pkgFlag = new PackageFlag();
				pkgFlag.packageName = pkgInfo.packageName;
				pkgFlag.flag = flag;
				
				pkgInfos.add(pkgFlag);
			}
		}
		
		return pkgInfos;
	}

	/**
	 * get application icon
	 * 
	 * @param packname
	 * @return
	 */
	public static Drawable getAppIcon(String packname, Context ctx) {

		PackageManager pm = ctx.getPackageManager();

		Drawable d = null;
		// On API 15 and later, the icon is first loaded from the other app's own resources at
		// explicit densities, tried in the order xhigh, high, tv, and the first one found is
		// returned. Any failure falls through to loadIcon below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				PackageInfo packageInfo = pm.getPackageInfo(packname, 0);

				Context otherAppCtx = ctx.createPackageContext(packname,
						Context.CONTEXT_IGNORE_SECURITY);

				int displayMetrics[] = { DisplayMetrics.DENSITY_XHIGH,
						DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV };
				for (int displayMetric : displayMetrics) {
					try {
						d = otherAppCtx.getResources().getDrawableForDensity(
								packageInfo.applicationInfo.icon, displayMetric);
						if (d != null) {
							return d;
						}
					} catch (Resources.NotFoundException e) {
						continue;
					}
				}

			} catch (Exception e) {
			}
		}

		// Fallback for older API levels, for when no density variant was found, or for any error
		// above. It returns null if the package is not installed.
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packname,
					PackageManager.GET_META_DATA);
			d = ai.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {
			return d;
		}

		return d;
	}

	/**
	 * 通过intent启动"设置->程序管理->应用程序的设置页"
	 * 
	 * @param packname
	 */
	public static void openAppSettings(Context ctx, String packname) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package" scheme plus the package name tells the application details screen which
		// app to show.
		Uri uri = Uri.fromParts("package", packname, null);
		intent.setData(uri);
		ctx.startActivity(intent);
	}

	/**
	 * 检测文件是否可安装的有效的apk文件
	 * 
	 * @param apkFile
	 * @return
	 */
	public static boolean isValidApkFile(Context ctx, File apkFile) {
		PackageManager pm = ctx.getPackageManager();
		// getPackageArchiveInfo returns null when the file cannot be parsed as a package, so a
		// non-null result counts as valid.
		PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
				PackageManager.GET_ACTIVITIES);
		return info != null;
	}

	/**
	 * 检测指定的包名，是否已安裝
	 * @param ctx
	 * @param packname
	 * @return
	 */
	public static boolean isPackageInstalled(Context ctx, String packname) {
		try {
			ctx.getPackageManager().getPackageInfo(packname, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * load the icon of installed package
	 * 
	 * @param ctx
	 * @param packname
	 * @return
	 */
	public static Drawable getPackageIcon(Context ctx, String packname) {
		Drawable d = null;
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo info = pm.getPackageInfo(packname, 0);
			// Returns null if the package is not installed.
			d = info.applicationInfo.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return d;
	}

}
