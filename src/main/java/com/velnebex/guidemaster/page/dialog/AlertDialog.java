/*
 * Runs as an Activity styled as a message box. onCreate reads the message, title, flags and a list
 * position from the launching Intent, then shows or hides views to match. ok hands the position
 * and the typed text back as the result. When a position was passed, ok also stores it with the
 * first-visible index and top offset in static fields of GroupChatPage or ChatPage, choosing by
 * the isGroup extra. Any touch that no view handles closes the box.
 */
package com.velnebex.guidemaster.page.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.ChatPage;
import com.velnebex.guidemaster.page.GroupChatPage;

public class AlertDialog extends Activity {
    private Button cancelButton;
    private TextView titleView;
    private ImageView imageView;
    private EditText editText;
    /**
     * Holds -1 when the Intent carries no position, and ok then leaves the chat pages' static
     * fields untouched.
     */
    private int position;
    private int first;
    private int top;
    private boolean editTextShow;

    public void cancel(View v) {
        finish();
    }

    public void ok(View v) {
        // The result is set before finish so that it reaches the caller's onActivityResult. The
        // edittext extra is sent even when the field stays hidden.
        setResult(RESULT_OK, new Intent().putExtra("position", position).putExtra("edittext",
                editText.getText().toString()));
        if (position != -1) {
            // isGroup picks which page's static fields receive the position and the saved scroll
            // values. It defaults to ChatPage when the extra is absent.
            if (getIntent().getBooleanExtra("isGroup", false)) {
                GroupChatPage.messagePosition = position;
                GroupChatPage.savedPosition = first;
                GroupChatPage.savedOffset = top;
            } else {
                ChatPage.retryMessageIndex = position;
                ChatPage.retrySelectionPosition = first;
                ChatPage.retrySelectionTop = top;
            }
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        titleView = (TextView) findViewById(R.id.title);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        imageView = (ImageView) findViewById(R.id.image);
        editText = (EditText) findViewById(R.id.edit);
        String msg = getIntent().getStringExtra("msg");
        String title = getIntent().getStringExtra("title");
        position = getIntent().getIntExtra("position", -1);
        first = getIntent().getIntExtra("first", 0);
        top = getIntent().getIntExtra("top", 0);
        boolean titleIsCancel = getIntent().getBooleanExtra("titleIsCancel", false);
        boolean showCancel = getIntent().getBooleanExtra("cancel", false);
        editTextShow = getIntent().getBooleanExtra("editTextShow", false);
        getIntent().getStringExtra("forwardImage");
        if (msg != null) {
            ((TextView) findViewById(R.id.alert_message)).setText(msg);
        }
        if (title != null) {
            titleView.setText(title);
        }
        // titleIsCancel hides the title even when a title string was also passed.
        if (titleIsCancel) {
            titleView.setVisibility(View.GONE);
        }
        if (showCancel) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        if (editTextShow) {
            editText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EMChatManager.getInstance().activityResumed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only sees touches that no child view consumed. Any such touch
        // finishes without setResult, so the caller gets RESULT_CANCELED.
        finish();
        return true;
    }

}
