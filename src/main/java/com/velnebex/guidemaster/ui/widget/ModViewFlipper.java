/*
 * Adds nothing to ViewFlipper; its one constructor is the one layout inflation calls with XML
 * attributes.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper holding the main screen's sections.
 */
public class ModViewFlipper extends ViewFlipper {

    public ModViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
