/*
 * Narrows the support ViewPager's page-change callbacks into a PageChangeListener. Scroll offsets
 * are dropped, the start of a drag gets its own call, and selection and state changes pass
 * through. Setting a listener replaces any earlier one, as the support class keeps only one.
 */
package com.velnebex.guidemaster.ui.beautifulLayout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager of the image detail page, reporting page changes through PageChangeListener:
 * onPageScrollStarted when the user starts dragging, then the selected page and each scroll
 * state (0 idle, 1 dragging, 2 settling).
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(final PageChangeListener listener) {
        // This calls the support class's method of the same name; the argument type differs, so it
        // does not call itself.
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // onPageScrollStarted comes before the state change that causes it, so the
                // listener sees the start first.
                if (state == SCROLL_STATE_DRAGGING) {
                    listener.onPageScrollStarted();
                }
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    public interface PageChangeListener {
        void onPageScrollStarted();

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
