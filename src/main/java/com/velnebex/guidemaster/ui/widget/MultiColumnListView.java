/*
 * Adds no behaviour of its own: each of the three standard view constructors passes straight to
 * PLAabsListView, so the list can be built in code or inflated from XML.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image wall list. Rows are laid out in a single column.
 */
public class MultiColumnListView extends PLAabsListView {

    public MultiColumnListView(Context context) {
        super(context);
    }

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
