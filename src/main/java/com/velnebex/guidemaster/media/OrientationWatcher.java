/*
 * Turns raw sensor angles into portrait and landscape switches for one listener, with thresholds
 * so that small wobbles near a boundary do not flip the state. The first known angle seeds the
 * state from the current configuration and reports it; after that the state flips only when the
 * angle crosses a threshold relative to the previous reading. One shared instance is kept, built
 * with the first context passed in.
 */
package com.velnebex.guidemaster.media;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * 屏幕方向监听对象
 */
public final class OrientationWatcher extends OrientationEventListener {
    private OrientationListener listener;
    private static OrientationWatcher sInstance;

    /**
     * 0 means the state is not yet seeded, since the portrait and landscape constants are nonzero.
     */
    private int orientation;
    private int lastAngle;
    private Context context;

    private OrientationWatcher(Context context) {
        super(context, SensorManager.SENSOR_DELAY_UI);
        this.context = context;
    }

    public static OrientationWatcher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OrientationWatcher(context);
        }
        return sInstance;
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int angle) {
        if (angle != OrientationEventListener.ORIENTATION_UNKNOWN) {
            if (orientation == 0) {
                orientation = context.getResources().getConfiguration().orientation;
                if (listener != null) {
                    listener.onOrientationChange(orientation);
                }
            }
            // Switches to portrait when the angle falls to 10 or below from above 10, or rises to
            // 350 or more from between 271 and 349.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE
                    && ((lastAngle > 10 && (angle <= 10)) || (lastAngle < 350 && lastAngle > 270 && angle >= 350))) {
                if (listener != null) {
                    listener.onOrientationChange(Configuration.ORIENTATION_PORTRAIT);
                }
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
            // Switches to landscape when the angle enters 90 to 269 from below 90 (85 then 95, for
            // example), or drops into 181 to 280 from above 280.
            if (orientation == Configuration.ORIENTATION_PORTRAIT
                    && ((lastAngle < 90 && (angle >= 90 && angle < 270)) || (lastAngle > 280 && angle <= 280 && angle > 180))) {
                if (listener != null) {
                    listener.onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
                }
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }

            // Only known angles update lastAngle.
            lastAngle = angle;
        }
    }

    public interface OrientationListener {
        void onOrientationChange(int orientation);
    }
}
