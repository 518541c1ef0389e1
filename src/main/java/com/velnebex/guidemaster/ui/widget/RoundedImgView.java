/*
 * Clips each draw of the image to a circle, using one Path that is rebuilt on every draw so that
 * size changes are followed.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture clipped to a circle, for user head images.
 */
public class RoundedImgView extends ImageView {
    private final Path clipPath = new Path();

    public RoundedImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        // Half the shorter side: a 200 x 120 view gets radius 60 centred at (100, 60), which crops
        // the wider sides.
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f,
                Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
