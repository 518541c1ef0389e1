/*
 * Converts between pixels and density-independent units and formats the current time. Screen
 * density is read from the first context passed in and reused for every later conversion.
 */
package com.velnebex.guidemaster.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DisplayUtil {

	private static float density = -1;

	public static int getDpi(Context context) {
		if ( density == -1 ) {
			density = context.getResources().getDisplayMetrics().density;
		}
		// Density 2.0 gives 320.
		return (int)(density * 160.0f);
	}

	public static int pxToDp(Context context, float val) {
		if ( density == -1 ) {
			density = context.getResources().getDisplayMetrics().density;
		}
		// Adding 0.5 before truncation rounds to nearest: 100 px at density 1.5 is 66.67, plus 0.5
		// truncates to 67.
		return (int)((val / density ) + 0.5f);
	}

	public static int dpToPx(Context context, float val) {
		if ( density == -1 ) {
			density = context.getResources().getDisplayMetrics().density;
		}
		return (int)((val * density ) + 0.5f);
	}

    /**
     * Uses the default locale and time zone.
     */
    public static String getCurrentDateTime() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return df.format(date);
    }

}
