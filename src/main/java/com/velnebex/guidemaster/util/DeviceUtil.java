/*
 * Reads and toggles device state: network and mobile data, Wi-Fi, music volume, screen size,
 * telephony identifiers, SDK level and a per-install id. System services come from the application
 * singleton on first use and are kept in static fields shared by all methods. Several lookups are
 * cached after the first non-null or nonzero result. cleanMemory pairs a background-app kill with
 * two toasts that report the memory freed.
 */
package com.velnebex.guidemaster.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;

import java.lang.reflect.Method;
import java.util.UUID;

public final class DeviceUtil {

	private static int sdkVersion = 0;
	private static String uuid = null;
	private static TelephonyManager telephonyManager;
	private static String imei;
	private static String subscriberId;
	private static MemoryManager memoryCleaner;
	private static ConnectivityManager connectivityManager;
	private static AudioManager audioManager;
	private static WifiManager wifiManager;
	/**
	 * Music volume remembered when toggleMute silences the stream and restored when it turns sound
	 * back on; starts at 7 before any mute.
	 */
	private static int savedVolume = 7;

	/**
	 * True when the manufacturer string matches a fixed name or the Java system property read here
	 * equals V5.
	 */
	public static boolean isXiaomi() {
		String osBrand = Build.MANUFACTURER;
		String miuiVersion = System.getProperty("ro.miui.ui.version.name");
		return osBrand.equals("Xiaomi")
				|| (miuiVersion != null && miuiVersion.equals("V5"));
	}

	/**
	 * False when no active network is reported.
	 */
	public static boolean isNetworkAvailable() {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) GuideMasterApp
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isAvailable();
		}
		return false;
	}

	/**
	 * When the music stream is above zero, remembers that volume and sets it to zero; otherwise
	 * restores the saved volume. Returns true only when the stream was at zero and got restored.
	 */
	public static boolean toggleMute() {
		if (audioManager == null) {
			audioManager = (AudioManager) GuideMasterApp.getInstance()
				.getSystemService(Context.AUDIO_SERVICE);
		}
		if (audioManager == null) {
			audioManager = (AudioManager) GuideMasterApp.getInstance()
				.getSystemService(Context.AUDIO_SERVICE);
		}
		boolean muted = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
		if (muted) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		} else {
			if (savedVolume != 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedVolume, 0);
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
			}
		}
		return muted == false;
	}

	public static boolean isSoundOn() {
		if (audioManager == null) {
			audioManager = (AudioManager) GuideMasterApp.getInstance()
				.getSystemService(Context.AUDIO_SERVICE);
		}
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return volume > 0;
	}

	/**
	 * Flips Wi-Fi and returns the requested new state, without checking that the change took
	 * effect.
	 */
	public static boolean toggleWifi() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) GuideMasterApp.getInstance()
				.getSystemService(Context.WIFI_SERVICE);
		}
		if (wifiManager == null) {
			wifiManager = (WifiManager) GuideMasterApp.getInstance()
				.getSystemService(Context.WIFI_SERVICE);
		}
		boolean enabled = wifiManager.isWifiEnabled();
		wifiManager.setWifiEnabled(!enabled);
		return !enabled;
	}

	public static boolean isWifiEnabled() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) GuideMasterApp.getInstance()
				.getSystemService(Context.WIFI_SERVICE);
		}
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Calls a setter found by reflection on the connectivity manager's class. Any failure is
	 * swallowed, so the returned value is the requested state, not a confirmed one.
	 */
	public static boolean toggleMobileData() {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) GuideMasterApp
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		Class fc = connectivityManager.getClass();
		boolean enabled = isMobileDataEnabled();
		try {
			Method m = fc.getMethod("setMobileDataEnabled", Boolean.TYPE);
			m.invoke(connectivityManager, !enabled);
		} catch (Exception e) {
		}
		return !enabled;
	}

	/**
	 * Reads the state through a reflected getter; if the lookup or call fails, reports false.
	 */
	public static boolean isMobileDataEnabled() {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) GuideMasterApp
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		Class fc = connectivityManager.getClass();
		boolean enabled = false;
		try {
			Method m = fc.getMethod("getMobileDataEnabled");
			enabled = (Boolean) m.invoke(connectivityManager);
		} catch (Exception e) {
		}
		return enabled;
	}

	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED);
	}

	/**
	 * Pixels of the activity's default display, taken from its current metrics.
	 */
	public static int getScreenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm.heightPixels;
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm.widthPixels;
	}

	/**
	 * Cached only once non-null, so a null result is fetched again on the next call;
	 * getSubscriberId works the same way.
	 */
	public static String getImei() {
		if (imei != null) {
			return imei;
		} else {
			if (telephonyManager == null) {
				telephonyManager = (TelephonyManager) GuideMasterApp
					.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			}
			imei = telephonyManager.getDeviceId();
			return imei;
		}
	}

	public static String getSubscriberId() {
		if (subscriberId != null) {
			return subscriberId;
		} else {
			if (telephonyManager == null) {
				telephonyManager = (TelephonyManager) GuideMasterApp
					.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			}
			subscriberId = telephonyManager.getSubscriberId();
			return subscriberId;
		}
	}

	/**
	 * Zero doubles as the not-yet-read marker.
	 */
	public static int getSdkVersion() {
		if (sdkVersion != 0) {
			return sdkVersion;
		} else {
			int version = Build.VERSION.SDK_INT;
			sdkVersion = version;
			return version;
		}
	}

	/**
	 * Takes an available-memory reading, kills background apps and shows a cleaning toast. A
	 * second toast later shows the absolute change in megabytes, reading memory again when that
	 * runnable runs.
	 */
	public static void cleanMemory(final Context context) {
		if (memoryCleaner == null) {
			memoryCleaner = new MemoryManager(GuideMasterApp.getInstance());
		}
		final long before = memoryCleaner.getAvailableMemoryMb();
		memoryCleaner.killBackgroundApps();
		Toast.makeText(context, context.getString(R.string.app_cleaning_memory), Toast.LENGTH_SHORT).show();
		ThreadUtil.runOnMainDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
						context,
						String.format(
								context.getString(R.string.app_cleaned_memory),
								Math.abs(before
										- memoryCleaner.getAvailableMemoryMb())),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Returns the same id for the life of the install. It checks memory first, then preferences,
	 * and otherwise makes a new random UUID committed synchronously so the next launch reads it
	 * back.
	 */
	public static String getUuid() {
		if (uuid != null) {
			return uuid;
		} else {
			final SharedPreferences prefs = GuideMasterApp.getInstance()
				.getPrefs();
			uuid = prefs.getString("pref_uuid", null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				prefs.edit().putString("pref_uuid", uuid).commit();
			}

			return uuid;
		}
	}
}
