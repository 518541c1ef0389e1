/*
 * Shows a caller-chosen layout as the whole content of a dialog styled with mine_dialog, with its
 * window stretched to fill the screen in both directions.
 */
package com.velnebex.guidemaster.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.velnebex.guidemaster.R;

/**
 * 替换Dialog中内容的Dialog
 */
public class ContentDialog extends Dialog {
    private int layoutRes;

    public ContentDialog(Context context, int layoutRes, boolean cancelable) {
        super(context, R.style.mine_dialog);
        this.layoutRes = layoutRes;
        setCancelable(cancelable);
        // Outside touches never dismiss it; only the back key follows the cancelable flag.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
