/*
 * Counts and adds home-screen shortcuts by working with the launcher. countShortcuts finds the
 * launcher's settings provider authority once and caches it in a static field, then queries the
 * favorites table by title and checks whether any row's intent mentions the target class.
 * addShortcut broadcasts the install-shortcut action with a name, the app icon and a launch intent
 * for SplashPage.
 */
package com.velnebex.guidemaster.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.SplashPage;

import java.util.List;

public final class ShortcutHelper {
	
	private static String launcherAuthority = null;

	/**
	 * 统计桌面上指定名字的快捷方式个数，若其中没有指向目标类的快捷方式则返回0
	 * <p>
	 * launcher的authority通过查找readPermission包含launcher.permission.READ_SETTINGS的provider得到，
	 * htc的launcher使用com.htc.launcher.settings
	 * <p>
	 * @param ctx
	 * @param shortcutName 快捷方式的名字
	 * @param className 目标类名
	 * @return
	 */
	public static int countShortcuts(Context ctx, String shortcutName, String className){
		int shortcutCount = 0;
		
		Uri CONTENT_URI = null;
		
		try {
			
			// The search runs only while no authority is cached. If none is found it stays null,
			// and the scan repeats on the next call.
			if (launcherAuthority == null) {
				PackageManager pm = ctx.getPackageManager();
				List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
				if (packages != null) {
					search:
					for (PackageInfo pa : packages) {
						if (pa.providers != null) {
							for (ProviderInfo pr : pa.providers) {
								// The first provider whose read permission mentions READ_SETTINGS
								// ends the whole search through the labelled break. With several
								// launchers installed, the first one in the package list wins.
								if (pr.readPermission != null
										&& pr.readPermission
												.contains("launcher.permission.READ_SETTINGS")) {
									if (pr.readPermission.contains("htc")) {
										launcherAuthority = "com.htc.launcher.settings";
									} else {
										launcherAuthority = pr.authority;
									}
									break search;
								}
							}
						}
					}
				}
			}
			
			if(launcherAuthority == null)
				return 0;
			else{
				String strUri = "content://" + launcherAuthority + "/favorites?notify=true";
				CONTENT_URI = Uri.parse(strUri);
				
				ContentResolver resolver = ctx.getContentResolver();
				Cursor cursor = resolver.query(CONTENT_URI, null, 
						"title=?",
						new String[]{shortcutName}, null);
				
				int count = 0;
				boolean found = false;
				
				if(cursor != null){
					count = cursor.getCount();
					
					// Returns the total number of rows with this title once any row's intent
					// contains className. For example, three rows with the name and one pointing
					// at the class gives 3; if none points at it, the result is 0.
					if(count > 0){
						if(cursor.moveToFirst()){
							
							while(!cursor.isAfterLast()){
								String intent = cursor.getString(cursor.getColumnIndex("intent"));
								// This is a plain substring test on the stored intent string.
								boolean intentMatch = intent.contains(className);
								
								if(intentMatch){
									found = true;
									break;
								}
								
								cursor.moveToNext();
							}
						}
						
						if(found == false){
							count = 0;
						}
						
					}
					cursor.close();
				}
				shortcutCount = count;
			}
			

		} catch (Exception e) {
			// Any failure, including a query the launcher provider refuses, leaves the count at 0.
			e.printStackTrace();
		}

		return shortcutCount;
	}

	public static void addShortcut(Context ctx, String shortcutName) {
		try {
			// 创建快捷方式的Intent
			Intent shortcutIntent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			// 不允许重复创建
			shortcutIntent.putExtra("duplicate", false);
			// 需要显示的名称
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
			// 快捷图片
			Parcelable icon = Intent.ShortcutIconResource.fromContext(ctx,
					R.drawable.icon_smooth);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

			
			// 设置启动的Activity 要启动的程序主控件：
			Intent intent = new Intent(ctx, SplashPage.class);
			// ACTION_MAIN with CATEGORY_LAUNCHER makes the shortcut start SplashPage the same way
			// a launcher icon does.
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			// 发送广播
			ctx.sendBroadcast(shortcutIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
