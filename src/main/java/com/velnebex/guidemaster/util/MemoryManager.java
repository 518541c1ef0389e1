/*
 * Reports memory figures and kills background app processes. The constructor reads total RAM once
 * from /proc/meminfo, and getAvailableMemoryMb subtracts the ActivityManager's current available
 * memory from that total. killBackgroundApps walks the running processes and kills packages ranked
 * below service importance, skipping this app and a fixed set of package names.
 */
package com.velnebex.guidemaster.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public final class MemoryManager {
	/**
	 * Only the keys matter; every value is null, so the map works as a set.
	 */
	private static final HashMap<String, Object> whitelistPackages = new HashMap<String, Object>();
	static{
		whitelistPackages.put("com.tencent.mobileqq", null);
		whitelistPackages.put("com.tencent.android.qqdownloader", null);
		whitelistPackages.put("com.tencent.minihd.qq", null);
		whitelistPackages.put("com.tencent.hd.qq", null);
		whitelistPackages.put("com.tencent.mm", null);
	}

	private Context context;
	private long totalMemoryMb;

	public MemoryManager(Context ctx) {
		context = ctx;
		totalMemoryMb = readTotalMemoryMb();
	}

	/**
	 * 读取系统总内存
	 * 
	 * @return MB
	 */
	private static long readTotalMemoryMb() {
		String path = "/proc/meminfo";
		long size = 0L;
		try {
			FileReader fr = new FileReader(path);
			BufferedReader br = new BufferedReader(fr, 8192);
			// The first /proc/meminfo line has the form "MemTotal: <n> kB", so after splitting on
			// whitespace the number sits at index 1. Example: 3891560 kB × 1024 = 3984957440
			// bytes, which divides down to 3800 MB. If an IOException occurs, the size stays 0.
			String str[] = br.readLine().split("\\s+");
			for (String temp : str) {
				temp += "\t";
			}
			size = Integer.valueOf(str[1]).intValue() * 1024L;
			br.close();
		} catch (IOException e) {
		}
		return size / (1024 * 1024);

	}

	/**
	 * 取当前已使用的内存(总内存减去可用内存)
	 * @return MB
	 */
	public long getAvailableMemoryMb() {
		long totleMemory = totalMemoryMb;
		ActivityManager actManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// Example: a total of 3800 MB and availMem of 1200 MB gives 2600. Available memory is
		// truncated to whole MB before the subtraction.
		return totleMemory-(memInfo.availMem / (1024 * 1024));
	}

	/**
	 * 杀后台进程
	 */
	public void killBackgroundApps() {
		ActivityManager actManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = actManager
				.getRunningAppProcesses();
		if (procInfos != null) {
			for (int i = 0; i < procInfos.size(); i++) {
				ActivityManager.RunningAppProcessInfo runningProc = procInfos.get(i);
				String pkgNames[] = runningProc.pkgList;
				
				// Larger importance values mean less important processes. Foreground, visible and
				// service processes are therefore skipped, and only processes ranked below service
				// are targeted.
				if(runningProc.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE){
					continue;
				}
				
				// One process can host several packages, so each package is checked separately
				// against this app and the set.
				for (int j = 0; j < pkgNames.length; j++) {
					if (context.getPackageName().equals(pkgNames[j])) {
						continue;
					} else if (whitelistPackages.containsKey(pkgNames[j])) {
						continue;
					}
					
					// A failure for one package is ignored so the loop goes on to the rest.
					try {
						actManager.killBackgroundProcesses(pkgNames[j]);
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
