/*
 * Draws a radio button's content centered as a group instead of using the default layout. With
 * text, it draws the left compound drawable followed by the text; with empty text, it draws a pair
 * of drawables read from the XML attributes. The constructor stores those attribute drawables,
 * onDraw picks one of the two layouts from the current text and compound drawables, and
 * measureDrawable supplies each drawable's scaled size in a DrawableSize holder. onDraw never
 * calls the superclass drawing, so nothing is drawn when neither layout applies.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.velnebex.guidemaster.R;

public class CenterRadioButton extends RadioButton {

    final float scaleFactor = .9f;
    Drawable emptyLeftDrawable;
    Drawable leftDrawable;
    Drawable emptyRightDrawable;
    private int drawablePadding;

    public CenterRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the first three entries of the styleable array. TypedArray returns null for any
        // entry the XML does not set, and a null empty-state drawable disables the empty-text
        // layout in onDraw.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        emptyLeftDrawable = styledAttributes.getDrawable(0);
        leftDrawable = styledAttributes.getDrawable(1);
        emptyRightDrawable = styledAttributes.getDrawable(2);
        styledAttributes.recycle();
    }

    /**
     * Measures the given drawable. If its intrinsic height is not more than limit + offset, its intrinsic size is
     * returned; otherwise it is scaled down to that height, keeping its aspect ratio.
     */
    private DrawableSize measureDrawable(Drawable drawable, int limit, int offset) {
        // The width follows the height's scale factor. An intrinsic 120x60 drawable with limit 100
        // and offset -10 gets height 90 and width (int)(90 / 120 * 60) = 45.
        DrawableSize drawableSize = new DrawableSize();
        // Set drawable size.
        drawableSize.intrinsicHeight = drawable.getIntrinsicHeight();
        drawableSize.intrinsicWidth = drawable.getIntrinsicWidth();

        drawableSize.height = Math.min(drawableSize.intrinsicHeight, limit + offset);
        drawableSize.width = (int) ((float) drawableSize.height / drawableSize.intrinsicHeight * drawableSize.intrinsicWidth);
        return drawableSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawableLeft = getCompoundDrawables()[0];
        Drawable drawableRight = getCompoundDrawables()[2];
        String text = getText().toString();
        int height = getHeight(), width = getWidth();

        // Runs only when the text is empty, empty-state left and right drawables were given and a
        // right compound drawable is set. emptyRightDrawable is drawn in the right drawable's place.
        if (TextUtils.isEmpty(text) && emptyLeftDrawable != null && emptyRightDrawable != null
                && drawableRight != null) {
            emptyLeftDrawable.setState(getDrawableState());
            DrawableSize sizeA = measureDrawable(emptyLeftDrawable, height, 0);
            DrawableSize sizeB = measureDrawable(emptyRightDrawable, height, 0);
            int top_a = (height - sizeA.height) / 2, top_b = (height - sizeB.height) / 2;
            // The pair is centered on their widths alone, and the right drawable is then shifted
            // by the compound padding. For width 200, widths 40 and 20 and padding 8, left_a = 70
            // and left_b = 118.
            int left_a = (width - sizeA.width - sizeB.width) / 2, left_b = left_a + sizeA.width
                    + getCompoundDrawablePadding();

            emptyRightDrawable.setBounds(left_b, top_b, left_b + sizeB.width, top_b + sizeB.height);
            emptyRightDrawable.draw(canvas);
            emptyLeftDrawable.setBounds(left_a, top_a, left_a + sizeA.width, top_a + sizeA.height);
            emptyLeftDrawable.draw(canvas);
        } else if (!TextUtils.isEmpty(text) && drawableLeft != null) {
            leftDrawable = drawableLeft;
            leftDrawable.setState(getDrawableState());
            int textWidth = (int) getPaint().measureText(text);

            // offset is half of a 10% margin. For height 100, (int)(0.1 * 100) / 2 = 5, so the
            // drawable is limited to 100 - 10 = 90 pixels tall and centered at top 5.
            int offset = (int) ((1 - scaleFactor) * height) / 2;
            DrawableSize sizeA = measureDrawable(leftDrawable, height, -2 * offset);
            int top_a = sizeA.height > sizeA.intrinsicHeight ? offset : (height - sizeA.height) / 2;

            int padding = getCompoundDrawablePadding();
            if (drawablePadding != 0) {
                padding = drawablePadding;
            }

            // Centers the drawable, padding and text as one block. Width 300, text 100, drawable
            // 45 and padding 10 give left_a = 72 and left_text = 127.
            int left_a = (width - (textWidth + sizeA.width + padding)) / 2;
            int left_text = left_a + sizeA.width + padding;

            leftDrawable.setBounds(left_a, top_a, left_a + sizeA.width, top_a + sizeA.height);
            leftDrawable.draw(canvas);

            Paint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            // ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // until the glyph box sits centered on the view's middle.
            canvas.drawText(text, left_text, (int) ((height / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)), textPaint);
        }
    }

    /**
     * Sets the left drawable from a resource id.
     */
    public void setDrawableLeft(int res) {
        leftDrawable = getResources().getDrawable(res);
    }

    /**
     * Holds measureDrawable's result: the scaled width and height used for the bounds, plus the
     * drawable's intrinsic size.
     */
    public final class DrawableSize {
        int width, height, intrinsicHeight, intrinsicWidth;
    }
}
