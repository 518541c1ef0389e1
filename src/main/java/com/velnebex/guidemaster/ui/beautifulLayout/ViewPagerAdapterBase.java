/*
 * Subclasses implement only the shorter abstract forms; the platform's position-taking destroyItem
 * and setPrimaryItem are final and forward to them, dropping the container and position as needed.
 */
package com.velnebex.guidemaster.ui.beautifulLayout;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * Adapter of the beautifulLayout ViewPager in the shorter form its pages implement: a page is
 * destroyed without its position, and the primary page is told as the object alone.
 */
public abstract class ViewPagerAdapterBase extends PagerAdapter {

    @Override
    public abstract Object instantiateItem(View container, int position);

    public abstract void destroyItem(View container, Object object);

    /**
     * Called with the page object now shown.
     */
    public void setPrimaryItem(Object object) {
    }

    /**
     * Final, so a subclass cannot bypass the short form; the position is dropped.
     */
    @Override
    public final void destroyItem(View container, int position, Object object) {
        destroyItem(container, object);
    }

    @Override
    public final void setPrimaryItem(View container, int position, Object object) {
        setPrimaryItem(object);
    }
}
