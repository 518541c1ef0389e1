/*
 * XListView drives it with setVisitableHeight from the drag and setState from the pull distance;
 * the height lives in the container's layout params, which getVisitableHeight reads back. The
 * inner content has the fixed header height, and the container's bottom gravity keeps it at the
 * bottom edge, so a partly opened header shows the lower part of the content.
 */
package com.velnebex.guidemaster.ui.morelist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnebex.guidemaster.R;

/**
 * Pull-down header row of the XListView lists. Its visible height follows the finger; the content
 * (arrow, spinner and hint) keeps its own height and stays pinned to the bottom edge.
 * States: 0 pull to refresh, 1 release to refresh, 2 refreshing.
 */
public class XListViewHeader extends LinearLayout {
    private final LinearLayout container;
    private final ImageView arrowImage;
    private final ProgressBar progressBar;
    private final TextView hintText;
    /**
     * -1 matches no state, so the constructor's setState(0) is applied.
     */
    private int state = -1;

    public XListViewHeader(Context context) {
        super(context);
        setOrientation(VERTICAL);

        // The container is the part whose height changes; it starts closed.
        container = new LinearLayout(context);
        container.setGravity(Gravity.BOTTOM);
        // Height 0: the header starts closed.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        LinearLayout content = new LinearLayout(context);
        content.setId(R.id.xlistview_header_content);
        content.setGravity(Gravity.CENTER);
        // Uses the xlist_header_height resource that XListView also reads as its release
        // threshold.
        container.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.xlist_header_height)));

        arrowImage = new ImageView(context);
        arrowImage.setImageResource(android.R.drawable.arrow_down_float);
        content.addView(arrowImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(context);
        // 30 dp; the hint is padded 15 dp from the spinner.
        int progressSize = (int) (30 * getResources().getDisplayMetrics().density);
        content.addView(progressBar, new LayoutParams(progressSize, progressSize));

        hintText = new TextView(context);
        hintText.setPadding(progressSize / 2, 0, 0, 0);
        content.addView(hintText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setState(0);
    }

    public void setState(int state) {
        // XListView sets the state on every move event; repeating the current state does nothing.
        if (state == this.state) {
            return;
        }
        this.state = state;
        if (state == 2) {
            arrowImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            hintText.setText(R.string.xlistview_header_hint_loading);
        } else {
            arrowImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The arrow points down while pulling and turns up once a release would refresh.
            arrowImage.setRotation(state == 1 ? 180f : 0f);
            hintText.setText(state == 1 ? R.string.xlistview_header_hint_ready
                    : R.string.xlistview_header_hint_normal);
        }
    }

    /**
     * Negative heights are taken as 0.
     */
    public void setVisitableHeight(int height) {
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        // getVisitableHeight returns this stored value, so -12 is read back as 0.
        lp.height = Math.max(height, 0);
        container.setLayoutParams(lp);
    }

    public int getVisitableHeight() {
        return container.getLayoutParams().height;
    }
}
