/*
 * All constructors end in the three-argument one, which turns a visible view invisible so it keeps
 * its place in the layout, while a view set to GONE stays GONE and takes no room. Measuring clamps
 * the suggested minimum size against the parent's spec. The draw override paints nothing,
 * background included.
 */
package com.velnebex.guidemaster.ui.gridlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that takes up room in a layout but draws nothing.
 */
public final class Space extends View {

    public Space(Context context) {
        this(context, null);
    }

    public Space(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Space(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Example: a suggested minimum of 40 gives 40 under UNSPECIFIED, 30 under AT_MOST 30 and 100
     * under EXACTLY 100.
     */
    private static int measureDimension(int size, int measureSpec) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                // Take the minimum of the size and available space
                result = Math.min(size, specSize);
                break;
            case MeasureSpec.EXACTLY:
                // Use the exact size given
                result = specSize;
                break;
        }
        return result;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The suggested minimum is the larger of minWidth or minHeight and the background's
        // minimum size, so those values set the size whenever the parent allows it.
        setMeasuredDimension(measureDimension(getSuggestedMinimumWidth(), widthMeasureSpec),
                measureDimension(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    public final void draw(Canvas c) {
    }

}
