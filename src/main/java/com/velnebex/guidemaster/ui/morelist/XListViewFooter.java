/*
 * Builds its views in code: an outer vertical row holding a padded, centred content box with a
 * spinner and a hint text. XListView raises the content's bottom margin to make room below the
 * list and collapses the content's height to hide it; both act on the content's LinearLayout
 * params, not on the row itself.
 */
package com.velnebex.guidemaster.ui.morelist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnebex.guidemaster.R;

/**
 * Load-more footer row of the XListView lists. Pulling up past the last row raises its bottom
 * margin. States: 0 tap or pull to load more, 1 release to load more, 2 loading.
 */
public class XListViewFooter extends LinearLayout {
    private final LinearLayout content;
    private final ProgressBar progressBar;
    private final TextView hintText;

    public XListViewFooter(Context context) {
        super(context);
        setOrientation(VERTICAL);

        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        // 15 dp; at density 2 that is 30 px of padding, and the spinner below is 60 px square.
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(context);
        int progressSize = padding * 2;
        content.addView(progressBar, new LayoutParams(progressSize, progressSize));

        hintText = new TextView(context);
        content.addView(hintText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setState(0);
    }

    public void setState(int state) {
        // Only 2 shows the spinner; 1 shows the ready hint, and any other value the normal hint.
        if (state == 2) {
            progressBar.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(state == 1 ? R.string.xlistview_footer_hint_ready
                    : R.string.xlistview_footer_hint_normal);
        }
    }

    public void setBottomMargin(int height) {
        // A negative value is ignored and the previous margin stays, so a drag back down cannot
        // take it below 0.
        if (height < 0) {
            return;
        }
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        lp.bottomMargin = height;
        content.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        // 0 until setBottomMargin sets it, since the content was added with fresh params.
        return ((LayoutParams) content.getLayoutParams()).bottomMargin;
    }

    /**
     * Collapses the content to zero height; the row itself stays in the list.
     */
    public void hide() {
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        // The margin is untouched, so a hidden footer can still take a bottom margin.
        lp.height = 0;
        content.setLayoutParams(lp);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        content.setLayoutParams(lp);
    }
}
