/*
 * Lets the user edit a group text in a field prefilled by setContentText, with a title and cancel
 * and confirm buttons. Setters store values that onCreate applies. Cancel runs its listener and
 * always dismisses. Confirm runs its listener and leaves the dialog open, so closing after confirm
 * is up to that listener, which can read getInputText.
 */
package com.velnebex.guidemaster.page.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.ui.widget.ContentDialog;

public final class UpdateGroupMsgDialog extends ContentDialog implements View.OnClickListener {

    private String content;
    private String title;

    private LinearLayout cancelButton;
    private LinearLayout confirmButton;
    private EditText editText;
    private String cancelText;
    private String confirmText;
    /**
     * Always true, so only the cancel button dismisses from onClick.
     */
    private final boolean confirmKeepsOpen = true;

    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    public UpdateGroupMsgDialog(Context context) {
        super(context, R.layout.dialog_update_group_msg, false);
    }

    /**
     * 设置确认按钮回调函数
     * 
     * @param confirmListener
     * @return
     */
    public final UpdateGroupMsgDialog setConfirmListener(DialogInterface.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    /**
     * 设置标题
     * 
     * @param title
     * @return
     */
    public final UpdateGroupMsgDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    /**
     * 获得输入框文字
     * 
     * @return
     */
    public final String getInputText() {
        // Reads the live field, so it needs onCreate to have run and reflects the user's current
        // edits.
        return editText.getText().toString();
    }

    /**
     * 设置置输入框内容
     * 
     * @param content
     * @return
     */
    public final UpdateGroupMsgDialog setContentText(String content) {
        this.content = content;
        return this;
    }

    /**
     * AlertDialog界面所有的按键回调
     * 确定按钮和取消按钮
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_btn:
            if (cancelListener != null) {
                cancelListener.onClick(this, R.id.cancel_btn);
            }
            break;

        case R.id.confirm_btn:
            if (confirmListener != null) {
                // The listener receives this dialog and the button's view id as the which
                // argument.
                confirmListener.onClick(this, R.id.confirm_btn);
            }
            break;
        default:
            break;
        }

        // Example: for confirm, !true is false and the id test is false, so there is no dismiss.
        // For cancel, the id test is true, so the dialog dismisses.
        if (!confirmKeepsOpen || v.getId() == R.id.cancel_btn) {
            dismiss();
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editText = (EditText) findViewById(R.id.content_text);
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        cancelButton = (LinearLayout) findViewById(R.id.cancel_btn);
        confirmButton = (LinearLayout) findViewById(R.id.confirm_btn);

        editText.setText(content);
        // Puts the cursor after the prefilled text. setContentText must be called before the
        // dialog is shown, since its length is read here.
        editText.setSelection(content.length());
        titleTextView.setText(title);

        // cancelText and confirmText replace the layout's labels only when they are non-empty.
        if (!TextUtils.isEmpty(cancelText)) {
            TextView button = (TextView) cancelButton.findViewById(R.id.cancel_text);
            button.setText(cancelText);
        }

        if (!TextUtils.isEmpty(confirmText)) {
            TextView button = (TextView) confirmButton.findViewById(R.id.confirm_text);
            button.setText(confirmText);
        }

        // 添加按键回调
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

}
