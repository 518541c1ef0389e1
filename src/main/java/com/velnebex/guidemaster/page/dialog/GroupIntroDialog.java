/*
 * Shows a group's avatar and introduction text, both passed to the constructor, and closes when
 * the result text is tapped.
 */
package com.velnebex.guidemaster.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.ui.widget.ContentDialog;
import com.velnebex.guidemaster.util.DisplayUtil;

/**
 * 群组简介
 */
public final class GroupIntroDialog extends ContentDialog implements
        View.OnClickListener {

    private TextView resultText;
    private ImageView iconImage;
    private TextView contentText;
    private final String iconUrl;
    /**
     * Both values are set once in the constructor and read only in onCreate.
     */
    private final String content;

    public GroupIntroDialog(Context context, String iconUrl, String content) {
        super(context, R.layout.dialog_group_introduction, true);
        this.iconUrl = iconUrl;
        this.content = content;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
        case R.id.result_text:
            dismiss();
            break;
        default:
            break;
        }
    }

    /**
     * 初始化 群组简介页面,展示群头像和群简介
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconImage = (ImageView) findViewById(R.id.icon_image);
        resultText = (TextView) findViewById(R.id.result_text);
        contentText = (TextView) findViewById(R.id.content_text);
        // A null or empty URL skips loading, so the icon view keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(this.iconUrl)) {
            // The icon is requested as an 80 dp square, converted to pixels through DisplayUtil.
            int iconSize = DisplayUtil.dpToPx(getContext(), 80f);
            ImageLoader.getInstance().displayCircular(iconUrl, iconImage,
                    iconSize, iconSize);
        }
        // Null content gives empty text.
        contentText.setText(this.content);
        resultText.setOnClickListener(this);
    }

}
