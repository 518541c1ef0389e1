/*
 * Turns an incoming-call broadcast into the voice call screen, passing the caller on as "username"
 * and marking the call as incoming.
 */
package com.velnebex.guidemaster.easemob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnebex.guidemaster.easemob.activity.VoiceCallActivity;

/**
 * Registered by GuideMasterApp for the chat SDK's incoming-call broadcast ("from" is the caller):
 * opens the call screen.
 */
public class VoiceCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent call = new Intent(context, VoiceCallActivity.class);
        call.putExtra("username", intent.getStringExtra("from"));
        call.putExtra("isComingCall", true);
        // A receiver's context is not an Activity, so starting an activity from it needs a new
        // task.
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(call);
    }
}
