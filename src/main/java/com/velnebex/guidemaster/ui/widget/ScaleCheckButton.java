/*
 * Adds only the constructor used by layout inflation and otherwise behaves as a plain CheckBox.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box of the selectable list and grid items (images, downloads, recommended users).
 */
public class ScaleCheckButton extends CheckBox {

    public ScaleCheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
