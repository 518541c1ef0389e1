/*
 * Shows the call peer's name, a call-state label and a hang-up button, all built in code. The
 * screen holds no call state of its own, and hanging up only closes it.
 */
package com.velnebex.guidemaster.easemob.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

/**
 * The voice call screen: the peer ("userPojo" when the chat page has it, else "username") and a
 * hang-up button that ends the screen. The call itself is the chat SDK's and the device's.
 */
public class VoiceCallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserPojo user = getIntent().getParcelableExtra("userPojo");
        // The passed user's nickname wins. With no user or a null nickname it falls back to the
        // "username" extra, which may itself be null and then leaves the label empty.
        String peer = user != null && user.nickName != null ? user.nickName : getIntent().getStringExtra("username");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView name = new TextView(this);
        name.setText(peer);
        TextView state = new TextView(this);
        state.setText(R.string.voice_call);
        Button hangUp = new Button(this);
        hangUp.setText(R.string.hang_up);
        hangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(name);
        layout.addView(state);
        layout.addView(hangUp);
        setContentView(layout);
    }
}
