/*
 * Adds two things to RadioButton: compound drawables get bounds before they are set, and onDraw
 * paints an optional red dot over the normal drawing, controlled by redDotStyle.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * RadioButton used for tabs and icon-over-text buttons. Drawables handed to setCompoundDrawables
 * without bounds get their intrinsic size, so callers can pass getDrawable() results directly.
 * setRedDotStyle(1) marks the button with a small red dot at the top right of its top icon.
 */
public class ScaleRadioButton extends RadioButton {
    private int redDotStyle;
    private Paint dotPaint;

    public ScaleRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        withBounds(left);
        withBounds(top);
        withBounds(right);
        withBounds(bottom);
        super.setCompoundDrawables(left, top, right, bottom);
    }

    private static void withBounds(Drawable drawable) {
        // Only empty bounds are filled in, so a drawable the caller already sized keeps its
        // bounds.
        if (drawable != null && drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    /**
     * 0 hides the red dot, 1 shows it.
     */
    public void setRedDotStyle(int style) {
        // Redraws only when the style changes; any value other than 1 draws no dot.
        if (redDotStyle != style) {
            redDotStyle = style;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (redDotStyle == 1) {
            // The paint is created once, on the first draw that shows the dot.
            if (dotPaint == null) {
                dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                dotPaint.setColor(0xFFFF3B30);
            }
            // 4 dp, which is 12 px at density 3.
            float radius = 4 * getResources().getDisplayMetrics().density;
            // Index 1 of getCompoundDrawables is the top drawable. With a 180 px wide button and a
            // 48 px icon, x = (180 + 48) / 2 = 114, which is the icon's right edge when the icon
            // is centred.
            Drawable top = getCompoundDrawables()[1];
            // Beside the top icon's right edge, or the button's top right corner without one.
            float x = top != null ? (getWidth() + top.getBounds().width()) / 2f
                    : getWidth() - getPaddingRight() - radius;
            // The dot's top touches the top padding line, where the top icon begins.
            float y = getPaddingTop() + radius;
            canvas.drawCircle(x, y, radius, dotPaint);
        }
    }
}
