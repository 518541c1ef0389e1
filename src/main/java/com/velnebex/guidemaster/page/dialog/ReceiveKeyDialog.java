/*
 * Shows a key dialog in one of two modes fixed at construction. Mode 0 shows two content texts and
 * a share button. Any other mode shows the received key with a copy-and-exchange button. The
 * chained setters only store values, and onCreate reads them when it builds the views. Both
 * buttons go through onClick: confirm runs the caller's listener and then dismisses, while close
 * only dismisses.
 */
package com.velnebex.guidemaster.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.ui.widget.ContentDialog;

public final class ReceiveKeyDialog extends ContentDialog implements View.OnClickListener {
    /**
     * Only this value selects the share layout; every other displayMode value falls to the key
     * layout.
     */
    private static final int MODE_NEED_KEY = 0;

    private final int mode;

    private Button confirmButton;
    private TextView keyText;

    private View.OnClickListener confirmListener;
    private String keyContent;

    public ReceiveKeyDialog(Context context, int displayMode) {
        super(context, R.layout.dialog_receive_key, true);
        this.mode = displayMode;
    }

    public final ReceiveKeyDialog setConfirmListener(View.OnClickListener onClickListener) {
        this.confirmListener = onClickListener;
        return this;
    }

    /**
     * onCreate reads this once, so it must be set before the dialog is first shown; a later call
     * does not change the text view.
     */
    public final ReceiveKeyDialog setKeyContent(String keyContent) {
        this.keyContent = keyContent;
        return this;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                // The listener runs before dismiss(), and the dialog is dismissed even when no
                // listener was set.
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                dismiss();
                break;
            case R.id.close_btn:
                dismiss();
                break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        keyText = (TextView) findViewById(R.id.key_text);
        if (mode == MODE_NEED_KEY) {
            TextView contentText = (TextView) findViewById(R.id.content_text);
            final TextView contentText2 = (TextView) findViewById(R.id.content_text_2);
            contentText.setVisibility(View.VISIBLE);
            contentText2.setVisibility(View.VISIBLE);
            // Html.fromHtml lets the string resource carry markup such as bold or colour.
            contentText.setText(Html.fromHtml(String.format(getContext().getString(R.string.game_receive_key_dialog_content))));
            titleText.setText(getContext().getString(R.string.control_share));
            confirmButton.setText(getContext().getString(R.string.control_share_activity));
        } else {
            keyText.setVisibility(View.VISIBLE);
            // A null or empty key leaves whatever text the layout defines.
            if (!TextUtils.isEmpty(keyContent)) {
                keyText.setText(keyContent);
            }
            titleText.setText(getContext().getString(R.string.game_receive_key));
            confirmButton.setText(getContext().getString(R.string.control_copy_and_exchange));
        }

        findViewById(R.id.close_btn).setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }
}
