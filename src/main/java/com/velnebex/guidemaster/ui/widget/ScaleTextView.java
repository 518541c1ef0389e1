/*
 * Draws an optional icon at the left and then the text to its right. The icon is scaled to fit the
 * view's height and an attribute cap. The text is either centered in the remaining width or placed
 * after the compound drawable padding. The constructor reads the icon, cap and centering flag
 * once. onDraw never calls the TextView's own drawing and renders both itself.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velnebex.guidemaster.R;

/**
 * 可缩放的图文TextView
 * <pre>
 * 1.功能: 可以是用CompoundButton的地方, 这个View可以指定Image的宽高, 也可以设置Text居中展示
 * 2.类型: class
 * </pre>
 */
public class ScaleTextView extends TextView {
    private Drawable drawable;
    private int maxIconHeight;
    private boolean centerText;

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CompoundTextView, 0, 0);
        drawable = array.getDrawable(0);
        // The default of 10000 px means the cap has no effect unless the attribute is set.
        maxIconHeight = array.getDimensionPixelOffset(1, 10000);
        centerText = array.getBoolean(2, false);
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        int height = getHeight();
        int width = getWidth();
        int x = getPaddingLeft();

        if (drawable != null) {
            int origWidth = drawable.getIntrinsicWidth();
            int origHeight = drawable.getIntrinsicHeight();
            // Example: a 48x48 icon in a view 60 high gives targetHeight 48, width 48 and y 6; in
            // a view 30 high it shrinks to 30x30 at y 0.
            int targetHeight = Math.min(maxIconHeight, Math.min(origHeight, height));
            float scale = (float) targetHeight / origHeight;
            int targetWidth = (int) (origWidth * scale);
            int y = targetHeight < height ? (height - targetHeight) / 2 : 0;

            drawable.setBounds(x, y, x + targetWidth, y + targetHeight);
            drawable.draw(canvas);
            x += targetWidth;
        }

        if (!TextUtils.isEmpty(text)) {
            Paint paint = getPaint();
            paint.setColor(getCurrentTextColor());
            int textWidth;
            if (centerText) {
                textWidth = (int) getPaint().measureText(text);
                int textX = x + (width - x - textWidth) / 2;
                // Subtracting half of descent plus ascent (ascent is negative) places the baseline
                // so the glyphs sit vertically centered.
                canvas.drawText(text, textX, (int) (height / 2 - (paint.descent() + paint.ascent()) / 2), paint);
            } else {
                int textX = x + getCompoundDrawablePadding();
                canvas.drawText(text, textX, (int) (height / 2 - (paint.descent() + paint.ascent()) / 2), paint);
            }
        }
    }
}
