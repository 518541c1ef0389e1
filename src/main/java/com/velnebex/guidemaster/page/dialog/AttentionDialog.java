/*
 * Shows a notice with a title, body text, a cancel button and an optional second button. The
 * chainable setters only store values, and onCreate copies them into the views, so they take
 * effect only if called before the dialog is first created. Both buttons go through onClick: the
 * second one always dismisses, while cancel hands control to the caller's listener when one is
 * set. showResultButton, fixed at construction, decides whether the second button and its divider
 * appear.
 */
package com.velnebex.guidemaster.page.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.ui.widget.ContentDialog;

public final class AttentionDialog extends ContentDialog implements View.OnClickListener {

    private LinearLayout cancelButton;
    private LinearLayout resultButton;
    private LinearLayout dialogLayout;
    private String cancelText;
    private String contentText;
    private String titleText;

    /**
     * When set, this listener receives the dialog and R.id.cancel_btn as the which argument. It is
     * then responsible for dismissing, because onClick no longer dismisses on cancel.
     */
    private DialogInterface.OnClickListener cancelListener;

    private boolean dismissOnTouchOutside = false;
    private boolean showResultButton = true;
    private TextView contentTextView;
    private TextView titleTextView;

    public AttentionDialog(Context context) {
        super(context, R.layout.dialog_attention, false);
    }

    public AttentionDialog(Context context, boolean showResultButton) {
        super(context, R.layout.dialog_attention, false);
        // A false value hides result_btn and line_1 in onCreate.
        this.showResultButton = showResultButton;
    }

    /**
     * 设置标题
     * 
     * @param titleText
     */
    public final AttentionDialog setTitleText(final String titleText) {
        this.titleText = titleText;
        return this;
    }

    /**
     * 设置取消按钮及其点击事件
     * 
     * @param cancelText
     * @param listener
     */
    public final AttentionDialog setCancelButton(final String cancelText,
            final DialogInterface.OnClickListener listener) {
        this.cancelText = cancelText;
        this.cancelListener = listener;
        return this;
    }

    /**
     * 设置dialog内容
     * 
     * @param content
     * @return
     */
    public final AttentionDialog setContentText(final String content) {
        this.contentText = content;
        return this;
    }

    /**
     * AlertDialog界面所有的按键回调
     */
    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                if (this.cancelListener != null) {
                    this.cancelListener.onClick(this, R.id.cancel_btn);
                } else {
                    this.dismiss();
                }
                break;

            case R.id.result_btn:
                dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 得到AlertDialog界面里的所有按键
        this.cancelButton = (LinearLayout) this.findViewById(R.id.cancel_btn);
        this.resultButton = (LinearLayout) this.findViewById(R.id.result_btn);
        this.contentTextView = (TextView) this.findViewById(R.id.content_text);
        this.titleTextView = (TextView) this.findViewById(R.id.title_text);
        this.dialogLayout = (LinearLayout) this.findViewById(R.id.dialog);

        // A title or content that was never set is null, and TextView.setText(null) shows empty
        // text.
        this.contentTextView.setText(this.contentText);
        this.titleTextView.setText(this.titleText);
        final TextView cancelTextView = (TextView) this.cancelButton
                .findViewById(R.id.cancel_text);

        cancelTextView.setText(this.cancelText);

        // 按键回调
        this.cancelButton.setOnClickListener(this);
        this.resultButton.setOnClickListener(this);

        // Visibility is set in both branches, so the layout's own default for result_btn and
        // line_1 does not matter.
        if (this.resultButton != null) {
            if (this.showResultButton) {
                this.resultButton.setVisibility(View.VISIBLE);
                this.findViewById(R.id.line_1).setVisibility(View.VISIBLE);
            } else {
                this.resultButton.setVisibility(View.GONE);
                this.findViewById(R.id.line_1).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            // getHitRect fills the rect with dialogLayout's bounds in its parent's coordinates,
            // which are compared with the touch point. Only the finger lift is checked, so a drag
            // that ends outside counts as an outside tap.
            final Rect dialogBounds = new Rect(0, 0, 0, 0);
            this.dialogLayout.getHitRect(dialogBounds);

            if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
                // When dismissOnTouchOutside is false, an outside tap falls through to
                // ContentDialog's own touch handling.
                if (this.dismissOnTouchOutside) {
                    this.dismiss();
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
