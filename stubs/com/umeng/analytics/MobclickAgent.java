// Stand-in for Umeng analytics: events and page timing are not reported anywhere (no-op).
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * All calls do nothing here; Umeng records and uploads them.
 */
public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setDebugMode(boolean debugMode) {
    }
}
