/*
 * Adds no behaviour; only the XML constructor exists, so code cannot create it with a Context
 * alone.
 */
package com.velnebex.guidemaster.ui.gridlayout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's grid of icons and thumbnails, the platform GridLayout under the app's own name.
 */
public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
