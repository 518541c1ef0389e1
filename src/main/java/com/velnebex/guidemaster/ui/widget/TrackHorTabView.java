/*
 * Horizontal tab strip for a ViewPager, built from a RadioGroup of RadioButtons, an indicator line
 * under the checked tab and an overlay image kept near the right edge. setTabs builds the buttons;
 * when they all fit at the 75 dp default, it stretches them to fill the screen and turns scrolling
 * off. The pager's scroll callbacks post IndicatorOffsetUpdater to slide the line. onPageSelected
 * scrolls the strip to center the tab and checks it, and onScrollChanged posts
 * ScrollIndicatorUpdater to move the overlay. The host context must be an Activity.
 */
package com.velnebex.guidemaster.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.TabSectionCallback;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;

/**
 * 水平滑动的Tab,可设置每个Tab宽度
 */
public class TrackHorTabView extends HorizontalScrollView implements ViewPager.OnPageChangeListener, TabSectionCallback {
    private Context context;

    private RadioGroup tabGroup;
    private View checkedLine;
    private IndicatorOffsetUpdater lineUpdater;
    private int tabWidth;
    private int tabCount;
    private boolean needsScroll;
    private int lineWidth;
    private int lineMargin;
    private int screenWidth;
    /**
     * Each added tab takes the next id, so buttons within the group get distinct ids for the check
     * listener.
     */
    private int nextId = 2001;
    private int selectedIndex;
    private final int defaultWidth = 75;
    private ImageView overlayImage;
    private int scrollX;
    private ScrollIndicatorUpdater overlayUpdater;
    private int currentPage;

    public TrackHorTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public TrackHorTabView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Because of this cast, any non-Activity context throws ClassCastException here.
        Activity ctx = (Activity) getContext();
        ctx.getLayoutInflater().inflate(R.layout.item_track_hortab, this, true);
        tabGroup = (RadioGroup) findViewById(R.id.top_rg);
        checkedLine = findViewById(R.id.line_checked);
        overlayImage = (ImageView) findViewById(R.id.overlayer_image);

        tabWidth = DisplayUtil.dpToPx(getContext(), defaultWidth);
        screenWidth = DeviceUtil.getScreenWidth(((Activity) getContext()));
        needsScroll = true;

        lineUpdater = new IndicatorOffsetUpdater();
        overlayUpdater = new ScrollIndicatorUpdater();
        updateOverlayPosition(0);
    }

    public final void refreshLayout() {
        // Returning early with no tabs avoids dividing by a zero tabCount below.
        if (tabCount == 0) {
            return;
        }

        screenWidth = DeviceUtil.getScreenWidth(((Activity) getContext()));
        tabWidth = DisplayUtil.dpToPx(getContext(), defaultWidth);
        // Example: with a 1080 px screen and 75 dp as 225 px, four tabs need 900 px, so each
        // becomes 270 px and scrolling stops; six tabs need 1350 px and keep scrolling.
        if (tabWidth * tabCount <= screenWidth) {
            tabWidth = screenWidth / tabCount;
            needsScroll = false;
        } else {
            needsScroll = true;
        }

        //更新指示线的位置
        lineUpdater.setPage(currentPage);
        checkedLine.post(lineUpdater);

        //更新各Tab的宽度
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(tabWidth, RadioGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < tabGroup.getChildCount(); i++) {
            tabGroup.getChildAt(i).setLayoutParams(params);
        }

        //更新滚动条位置
        if (needsScroll) {
            // Scroll delta that centers the current tab: with tabWidth 225, page 3, scrollX 0 and
            // screen 1080, 675 + 112 − 540 gives 247 px to the right. It runs 500 ms later, after
            // the width changes above.
            final int target = tabWidth * currentPage + tabWidth / 2 - scrollX - screenWidth / 2;
            selectedIndex = currentPage;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    smoothScrollBy(target, 0);
                }
            }, 500);
            overlayImage.setVisibility(View.VISIBLE);
            updateOverlayPosition(tabGroup.getScrollX());
        }else{
            overlayImage.setVisibility(View.GONE);
        }
    }

    @Override
    public final void setTabs(String[] tabNames, RadioGroup.OnCheckedChangeListener l){
        // An empty array makes tabCount zero, so the division below throws ArithmeticException.
        tabCount = tabNames.length;
        lineMargin =0;

        // If the tabs do not fit, tabWidth and needsScroll keep their earlier values.
        if (tabWidth * tabCount <= screenWidth) {
            tabWidth = screenWidth / tabCount;
            needsScroll = false;
            overlayImage.setVisibility(View.GONE);
        }

        String tabName;
        for (int i = 0; i < tabCount; i++) {
            tabName = tabNames[i];

            if (i < tabCount) {
                RadioButton radioButton = new RadioButton(getContext());
                // A transparent button drawable hides the radio circle so each tab shows only
                // text.
                radioButton.setButtonDrawable(android.R.color.transparent);
                radioButton.setGravity(Gravity.CENTER);
                ColorStateList colorStateList = getResources().getColorStateList(R.drawable.multi_tab_title_text_selector);
                radioButton.setTextColor(colorStateList);
                radioButton.setPadding(0, 0, 0, 0);
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R
                        .dimen.gift_tab_top_text_size));
                radioButton.setSingleLine();
                radioButton.setMaxEms(8);
                radioButton.setText(tabName);
                radioButton.setId(nextId++);
                // The first tab is checked before the listener is attached below, so l is not told
                // of it.
                if (i == 0) {
                    radioButton.setChecked(true);
                }

                RadioGroup.LayoutParams tabParams = new RadioGroup.LayoutParams(
                        tabWidth, RadioGroup.LayoutParams.MATCH_PARENT);
                tabGroup.addView(radioButton, tabParams);
            }
        }

        if(l!=null){
            tabGroup.setOnCheckedChangeListener(l);
        }

        ViewGroup.MarginLayoutParams checkedLineParams = (ViewGroup.MarginLayoutParams) checkedLine.getLayoutParams();
        // lineMargin was just set to zero, so the line is as wide as a tab.
        lineWidth = tabWidth - lineMargin * 2;
        checkedLineParams.width = lineWidth;
        checkedLineParams.leftMargin = lineMargin;
        checkedLineParams.rightMargin = lineMargin;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the left of the swipe, and positionOffset is the fraction, 0 to
        // 1, moved toward the next one.
        lineUpdater.setPage(position);
        lineUpdater.setOffset(positionOffset);
        checkedLine.post(lineUpdater);
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        if (needsScroll) {
            final int target = tabWidth * position + tabWidth / 2 - scrollX - screenWidth / 2;
            selectedIndex = position;
            smoothScrollBy(target, 0);
        }

        // position must be below the tab count; otherwise getChildAt returns null and this throws.
        RadioButton radioButton = (RadioButton) tabGroup.getChildAt(position);
        radioButton.setChecked(true);
    }

    private final class IndicatorOffsetUpdater implements Runnable {
        private float offset;
        private int page;

        public final void setOffset(float offset) {
            this.offset = offset;
        }

        public final void setPage(int page) {
            this.page = page;
        }

        @Override
        public final void run() {
            ViewGroup.MarginLayoutParams checkedLineParams = (ViewGroup.MarginLayoutParams) checkedLine.getLayoutParams();
            // run also resets lineWidth to a full tab width on each call.
            lineWidth = tabWidth;
            checkedLineParams.width = lineWidth;
            // With lineMargin zero, the left margin is tabWidth × (page + offset): tab width 225,
            // page 1 and offset 0.4 give 315 px.
            checkedLineParams.leftMargin = tabWidth * page + lineMargin + (int) (offset * (lineWidth + lineMargin *
                    2));
            checkedLine.requestLayout();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The cached scroll offset feeds the centering math in refreshLayout and onPageSelected.
        scrollX = l;
        overlayUpdater.setOffset(l);
        overlayImage.post(overlayUpdater);
    }

    /**
     * 设置单个Tab的背景
     *
     * @param tabIndex TAB的索引
     * @param resId    drawable资源ID
     */
    public void setTabUI(int tabIndex, int resId) {
        RadioButton radioButton = (RadioButton) tabGroup.getChildAt(tabIndex);
        radioButton.setBackgroundResource(resId);
    }

    private final class ScrollIndicatorUpdater implements Runnable {
        private int offset;

        public final void setOffset(int offset) {
            this.offset = offset;
        }

        @Override
        public final void run() {
            updateOverlayPosition(offset);
        }
    }

    private void updateOverlayPosition(int offset) {
        // Adding the scroll offset keeps the overlay 25 dp left of the visible right edge: a 1080
        // px screen, 25 dp as 75 px and a scroll of 300 give 1305.
        int leftMargin = screenWidth - DisplayUtil.dpToPx(context, 25) + offset;
        ((ViewGroup.MarginLayoutParams) overlayImage.getLayoutParams()).leftMargin = leftMargin;
        overlayImage.requestLayout();
    }

    /**
     * Only stores the width; setTabs uses it if called afterwards, but refreshLayout resets it to
     * the default.
     */
    public void setTabWidth(int width) {
        tabWidth = width;
    }

    @Override
    public void setVisiblity(int visible) {
        // Forwards the callback's visibility change to the view.
        setVisibility(visible);
    }
}
