// Stand-in for the Umeng shake SDK: listens to the accelerometer through SensorManager and reports a shake.
package com.umeng.socialize.sensor.controller;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.umeng.socialize.sensor.strategy.UMSensorStrategy;

/** A shake is an acceleration over 2.5 g; shakes closer than a second count once. */
public class UMShakeService {
    private static final float SHAKE_THRESHOLD = 2.5f * SensorManager.GRAVITY_EARTH;
    private static final long SHAKE_GAP_MS = 1000;

    private SensorEventListener listener;
    private long lastShake = -SHAKE_GAP_MS;

    public void registerShake(Activity activity, final UMSensorStrategy strategy) {
        unregisterShakeListener(activity);
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                long now = SystemClock.uptimeMillis();
                if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && now - lastShake > SHAKE_GAP_MS) {
                    lastShake = now;
                    strategy.shakeComplete();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregisterShakeListener(Activity activity) {
        if (listener != null) {
            ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);
            listener = null;
        }
    }
}
