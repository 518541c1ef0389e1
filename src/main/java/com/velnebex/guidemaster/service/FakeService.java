/*
 * Foreground service that posts an empty notification under id Integer.MAX_VALUE when created. It
 * stays until a local STOP_SERVICE_ACTION broadcast makes it stop itself and unregister its
 * receiver.
 */
package com.velnebex.guidemaster.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 假的service
 * 
 * 
 */
public class FakeService extends Service {

	private StopReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onDestroy removes this notification through stopForeground(true).
		startForeground(Integer.MAX_VALUE, new Notification());

		IntentFilter stopfilter = new IntentFilter("com.velnebex.guidemaster.action.STOP_SERVICE_ACTION");
		receiver = new StopReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, stopfilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
	}

	final class StopReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the stop action is acted on. After stopping, the receiver removes itself.
			if (action.equals("com.velnebex.guidemaster.action.STOP_SERVICE_ACTION")) {
				stopSelf();
				LocalBroadcastManager.getInstance(FakeService.this).unregisterReceiver(receiver);

			}
		}
	}

}
