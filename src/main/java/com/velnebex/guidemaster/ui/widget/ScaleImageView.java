/*
 * The two setters store the image's size and each asks for a layout; onMeasure turns the stored
 * size into a fixed height.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the width it is given and a height in the proportion of the image it will
 * show, so list rows keep their size before the picture has loaded. Until both sizes are set it
 * measures as a plain ImageView.
 */
public class ScaleImageView extends ImageView {
    private int imageWidth;
    private int imageHeight;

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Either setter alone triggers a layout, but the proportional size applies only once both
     * values are positive.
     */
    public void setImageWidth(int width) {
        imageWidth = width;
        requestLayout();
    }

    public void setImageHeight(int height) {
        imageHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // e.g. a 400x300 image in a 200 px wide column is 150 px high.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Takes the offered width in any spec mode and ignores the height spec. Integer division
        // truncates, so a 333 x 100 image at 200 px wide gives a height of 60.
        int height = width * imageHeight / imageWidth;
        setMeasuredDimension(width, height);
    }
}
