/*
 * Shows a spinner with an optional message and tracks how long it stays up. In the default mode,
 * show arms a 60-second Timer; if it fires while the dialog is still showing, the handler
 * dismisses it and toasts a send-failure message. In double-press mode, show arms a 12-second
 * Timer that only toasts a hint, and after 10 seconds two Back presses within 1.5 seconds hide the
 * dialog. Timer threads post to the handler, and the awaitingResult flag lets only the first
 * timeout after a show act.
 */
package com.velnebex.guidemaster.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.ui.widget.ContentDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示等待效果的进度条对话框
 * 
 */
public final class LoadingDialog extends ContentDialog {

    private TextView messageView;
    private LinearLayout loadingLayout;
    private String message;
    /**
     * True turns off the 60-second timeout. The same value is also passed to ContentDialog.
     */
    private boolean noTimeout;
    private Timer timer;
    private long lastBackPressTime;
    private long lastShowTime;
    private boolean doublePressCancel = false;
    private boolean dismissOnTap = false;
    /**
     * show sets this flag when it arms a timer. dismiss, hide, the double Back press and the
     * handler itself clear it, so a timer that fires afterwards is ignored.
     */
    private boolean awaitingResult = false;
    private int mode = 0; // for now just differentiate 60s waiting
// if mode
// >0
    private Context context;

    public LoadingDialog(Context context, boolean noTimeout) {
        super(context, R.layout.dialog_loading, noTimeout);
        this.context = context;
        this.noTimeout = noTimeout;

    }

    /**
     * Sets mode 1, which stops show from arming the 60-second timeout. The boolean enables
     * double-press cancel, and the byte only selects this overload.
     */
    public LoadingDialog(Context context, boolean dismissOnTap, byte pressTwiceTodismiss) {
        super(context, R.layout.dialog_loading, false);
        this.context = context;
        doublePressCancel = dismissOnTap;
        mode = 1;
    }

    /**
     * 设置要显示的信息
     * 
     * @param message
     */
    public final void setMessage(String message) {
        // messageView is assigned in onCreate, so call this only after the dialog has been
        // created.
        messageView.setText(message);
    }

    @Override
    public final void dismiss() {
        // dismiss leaves the timer running. Clearing the flag is what turns its later message into
        // a no-op.
        awaitingResult = false;
        super.dismiss();
    }

    @Override
    public final void hide() {
        awaitingResult = false;
        // The timer is null until the first show that arms one, hence the check.
        if (timer != null) {
            timer.cancel();
        }
        super.hide();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (dismissOnTap) {
            loadingLayout = (LinearLayout) findViewById(R.id.loading);
            loadingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        messageView = (TextView) findViewById(R.id.progress_dialog_tv);

        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so
     * handleMessage runs there and not on the Timer thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // only handle first timeout event
            if (awaitingResult && isShowing()) {
                // 4643 is posted by the 60-second timer and 4644 by the 12-second one.
                if (msg.what == 4643) {
                    dismiss();
                    Toast.makeText(context, R.string.dialog_title_send_msg_fail,
                            Toast.LENGTH_SHORT).show();
                } else if (msg.what == 4644) {
                    // time's up
                    Toast.makeText(context, R.string.dialog_title_click_double_result,
                            Toast.LENGTH_LONG).show();
                }
                awaitingResult = false;
            }
        }
    };

    @Override
    public final boolean onKeyDown(int keyCode,
            KeyEvent event) {
        long current = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back presses count only in double-press mode and only 10 seconds or more after show.
            // Example: shown at 0 ms, a Back at 11000 ms toasts the hint; a Back at 12000 ms is
            // 1000 ms later, within 1500, so the dialog hides.
            if (current - lastShowTime >= 10000 && doublePressCancel) {
                if (current - lastBackPressTime <= 1500) {
                    awaitingResult = false;
                    if (timer != null) {
                        timer.cancel();
                    }
                    // super.hide skips this class's hide, whose flag and timer steps were just
                    // done above.
                    super.hide();
                }
                else {
                    Toast.makeText(getContext(),
                            getContext().getText(R.string.state_press_once_to_cancel), Toast.LENGTH_SHORT)
                            .show();
                }
                // Every counted press updates the timestamp, so three slow presses never pair up.
                lastBackPressTime = current;
            }
        }
        // The key event is passed on to the base class whatever happened above.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    @Override
    public final void show() {
        super.show();
        lastShowTime = System.currentTimeMillis();
        // Any timer from an earlier show is cancelled first. Only one of the two branches below
        // can apply, so each show leaves at most one timer pending.
        if (timer != null) {
            timer.cancel();
        }
        if (doublePressCancel) {
            awaitingResult = true;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 4644;
                    handler.sendMessage(message);
                }
            }, 1000 * 12);
        }
        if (!noTimeout && mode == 0) {
            awaitingResult = true;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 4643;
                    handler.sendMessage(message);
                }
            }, 1000 * 60);
        }
    }
}
