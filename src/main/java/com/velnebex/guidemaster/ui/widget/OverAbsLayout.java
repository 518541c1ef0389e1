/*
 * Sizes itself from the image dimensions given by setImageSize and reports two kinds of size
 * event. Once the image size is known, measuring fixes both dimensions, and AbsoluteLayout then
 * places the children within them. onSizeChanged tells the container listener of each new size,
 * and the next non-empty layout tells the first-loaded listener. The firstLoaded flag is the only
 * state kept between layouts. It is cleared whenever a first-loaded listener is set, so each new
 * listener gets one report.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * Layer laid over the edited image, holding the tag buttons at absolute positions. Once the image
 * size is set it takes the width it is given and the image's proportional height, so it covers
 * the picture exactly. The container listener hears every size change; the first-loaded listener
 * hears the first layout with a size, once.
 */
public class OverAbsLayout extends AbsoluteLayout {
    private int imageWidth;
    private int imageHeight;
    private ContainerListener containerListener;
    private OnFirstLoadedListener firstLoadedListener;
    private boolean firstLoaded;

    public OverAbsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        // A new image size changes the measured height, so a layout pass is requested.
        requestLayout();
    }

    public void setContainerListener(ContainerListener listener) {
        containerListener = listener;
    }

    public void setFirstLoadedListener(OnFirstLoadedListener listener) {
        firstLoadedListener = listener;
        firstLoaded = false;
        // Makes sure a layout pass follows, which reports the first loaded size.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If either size is 0 or less, the layer falls back to plain AbsoluteLayout measuring.
        if (imageWidth > 0 && imageHeight > 0) {
            // Uses the offered width whatever the spec mode; the height is truncated by integer
            // division.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // e.g. a 1000x500 image in a 720 px wide layer makes it 360 px high.
            int height = width * imageHeight / imageWidth;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (containerListener != null) {
            containerListener.onContainerResize(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A layout at zero size does not use up the single report, because the frame must be
        // non-empty.
        if (!firstLoaded && firstLoadedListener != null && r > l && b > t) {
            firstLoaded = true;
            firstLoadedListener.onFirstLoaded();
        }
    }

    public interface ContainerListener {
        void onContainerResize(int w, int h);
    }

    public interface OnFirstLoadedListener {
        void onFirstLoaded();
    }
}
