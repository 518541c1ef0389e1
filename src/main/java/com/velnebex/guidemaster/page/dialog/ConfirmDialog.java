/*
 * Shows a title, a message and two buttons whose labels and click listeners the caller sets before
 * showing. Setters only store values, and onCreate applies them to the views, so changes made
 * after the first creation are not shown. Each button click runs the matching listener, if any,
 * and then dismisses. With the keep-open constructor the dialog stays open, and closing it is left
 * to the listener.
 */
package com.velnebex.guidemaster.page.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.ui.widget.ContentDialog;

/**
 * 用于显示确认信息的对话框，取消和确认都可以自定义
 * 
 */
public final class ConfirmDialog extends ContentDialog implements View.OnClickListener {

    private String contentText;
    private String titleText;

    private LinearLayout cancelButton;
    private LinearLayout confirmButton;
    private CharSequence cancelText;
    private String confirmText;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    /**
     * Read only in onCreate. When true, it centers the message text.
     */
    private boolean centered;

    private boolean keepOpenOnClick = false;

    public ConfirmDialog(Context context) {
        super(context, R.layout.dialog_confirm, false);
    }

    /**
     * The byte's value is not read. Choosing this overload is what keeps the dialog open after any
     * button click.
     */
    public ConfirmDialog(Context context, byte keepAlive) {
        super(context, R.layout.dialog_confirm, false);
        keepOpenOnClick = true;
    }

    /**
     * 设置确认按钮点击事件
     * 
     * @param confirmListener
     * @return
     */
    public final ConfirmDialog setConfirmListener(
            DialogInterface.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    /**
     * 设置标题
     * 
     * @param titleText
     * @return
     */
    public final ConfirmDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    /**
     * 设置是否将内容区域居中
     * 
     * @param value
     */
    public final void setCentered(boolean value) {
        // setCentered, setCancelText and setConfirmText return nothing, so they cannot be chained
        // like the other setters.
        centered = value;
    }

    /**
     * 设置取消按钮点击事件
     * 
     * @param cancelListener
     * @return
     */
    public final ConfirmDialog setCancelListener(
            DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    /**
     * 设置要显示的内容
     * 
     * @param contentText
     * @return
     */
    public final ConfirmDialog setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    /**
     * 设置取消按钮上的文字
     * 
     * @param text
     */
    public final void setCancelText(String text) {
        cancelText = text;
    }

    /**
     * 设置确认按钮上的文字
     * 
     * @param text
     */
    public final void setConfirmText(String text) {
        confirmText = text;
    }

    /**
     * AlertDialog界面所有的按键回调
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                if (cancelListener != null) {
                    // The which argument is the button's view id, not a DialogInterface.BUTTON_*
                    // constant.
                    cancelListener.onClick(this, R.id.cancel_btn);
                }
                break;

            case R.id.confirm_btn:
                if (confirmListener != null) {
                    confirmListener.onClick(this, R.id.confirm_btn);
                }
                break;
            default:
                break;
        }

        // This runs after the listener, so a listener that dismisses by itself still works. With
        // keepOpenOnClick set, only the listener can close the dialog.
        if (!keepOpenOnClick) {
            dismiss();
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 得到AlertDialog界面里的所有按键

        TextView contentTextView = (TextView) findViewById(R.id.content_text);
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        cancelButton = (LinearLayout) findViewById(R.id.cancel_btn);
        confirmButton = (LinearLayout) findViewById(R.id.confirm_btn);

        if (centered) {
            contentTextView.setGravity(Gravity.CENTER);
        }
        contentTextView.setText(contentText);
        titleTextView.setText(titleText);

        // Null or empty text keeps the label defined in the layout. For example, setCancelText("")
        // changes nothing.
        if (!TextUtils.isEmpty(cancelText)) {
            TextView button = (TextView) cancelButton
                    .findViewById(R.id.cancel_text);
            button.setText(cancelText);
        }

        if (!TextUtils.isEmpty(confirmText)) {
            TextView button = (TextView) confirmButton
                    .findViewById(R.id.confirm_text);
            button.setText(confirmText);
        }

        // 按键回调
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }
}
