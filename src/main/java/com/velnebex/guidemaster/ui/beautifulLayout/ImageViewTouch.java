/*
 * Draws a bitmap through one image matrix built from two parts. baseMatrix fits and centres the
 * bitmap in the view; suppMatrix holds the user's zoom and pan. Every change rebuilds the shown
 * matrix as base followed by supp through getImageViewMatrix, so a layout change refits the base
 * without losing the zoom. Gesture code drives setScale, panBy and center, and zoomTo pairs a zoom
 * with centring. bitmapDisplayed keeps the bitmap so its owner can recycle it.
 */
package com.velnebex.guidemaster.ui.beautifulLayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * Zoomable image. The bitmap is first fitted into the view and centred (the base matrix, whose
 * scale is baseScale); zooming and panning then go on top of that (getScale is the zoom over the
 * fitted size, kept between minZoom and maxZoom by the callers).
 */
public class ImageViewTouch extends ImageView {
    /**
     * View pixels per bitmap pixel for the fitted picture, refreshed by each fitBase.
     */
    public float baseScale = 1f;
    /**
     * Limits for getScale; nothing in this class applies them.
     */
    public float minZoom = 1f;
    public float maxZoom = 4f;
    /**
     * Its bitmap field is private to DisplayedBitmap, but this enclosing class reads and writes it
     * directly.
     */
    public final DisplayedBitmap bitmapDisplayed = new DisplayedBitmap();

    private final Matrix baseMatrix = new Matrix();
    /**
     * Zoom and pan in view coordinates; cleared only by a reset zoom or by clear.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Reused for every result of getImageViewMatrix, so each call overwrites what the last one
     * returned.
     */
    private final Matrix displayMatrix = new Matrix();
    /**
     * Scratch buffer for getScale.
     */
    private final float[] matrixValues = new float[9];

    public ImageViewTouch(Context context) {
        super(context);
        // The MATRIX scale type makes the ImageView draw with setImageMatrix instead of its own
        // fitting.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows bitmap fitted into the view; resetZoom also drops the current zoom and pan. A null
     * bitmap shows the defaultRes picture instead.
     */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetZoom, int defaultRes) {
        bitmapDisplayed.bitmap = bitmap;
        if (resetZoom) {
            suppMatrix.reset();
        }
        if (bitmap == null) {
            // The placeholder is drawn centred at its own size, outside the matrix path.
            setScaleType(ScaleType.CENTER);
            setImageResource(defaultRes);
            return;
        }
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(bitmap);
        // fitBase does nothing until the view has a size; onLayout redoes it once there is one.
        fitBase();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a change of size or position refits, so other relayouts keep the matrix as it is.
        if (changed) {
            fitBase();
        }
    }

    private void fitBase() {
        Bitmap bitmap = bitmapDisplayed.bitmap;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (bitmap == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // The smaller ratio makes the whole bitmap fit. A 1000x500 bitmap in a 500x500 view gives
        // min(0.5, 1.0) = 0.5, so it is drawn at 500x250 and moved down by (500 - 250) / 2 = 125.
        baseScale = Math.min(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight());
        baseMatrix.reset();
        baseMatrix.postScale(baseScale, baseScale);
        baseMatrix.postTranslate((viewWidth - bitmap.getWidth() * baseScale) / 2,
                (viewHeight - bitmap.getHeight() * baseScale) / 2);
        setImageMatrix(getImageViewMatrix());
    }

    public Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        // postConcat applies supp after base, so supp works in view coordinates: a pan of 10 moves
        // the picture 10 screen pixels at any zoom.
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    public float getScale() {
        suppMatrix.getValues(matrixValues);
        // Only the x scale is read; this class only ever scales supp equally on both axes, so one
        // value stands for both. 2 means twice the fitted size.
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Zooms to scale around the view point (centerX, centerY), which stays put.
     */
    public void setScale(float scale, float centerX, float centerY) {
        // Works from the ratio to the current zoom: going from 2 to 3 posts a scale of 1.5 about
        // the given point.
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Like setScale, then brings the image back into view.
     */
    public void zoomTo(float scale, float centerX, float centerY) {
        setScale(scale, centerX, centerY);
        center();
    }

    public void zoomTo(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Plays a zoom of the view from fromScale to toScale times its size around (centerX,
     * centerY), e.g. to ease a pinch that went past a limit back to it.
     */
    public void animateZoom(float fromScale, float toScale, float centerX, float centerY) {
        // This animates the whole view for 200 ms and leaves the matrix untouched, so getScale
        // does not change.
        ScaleAnimation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
                centerX, centerY);
        animation.setDuration(200);
        startAnimation(animation);
    }

    public void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Centres an image smaller than the view, and moves a larger one so that no gap shows at
     * its edges.
     */
    public void center() {
        Bitmap bitmap = bitmapDisplayed.bitmap;
        if (bitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Mapping the bitmap's own bounds through the full matrix gives the rectangle where it is
        // drawn in the view.
        getImageViewMatrix().mapRect(rect);
        float dx = offsetInto(rect.left, rect.right, getWidth());
        float dy = offsetInto(rect.top, rect.bottom, getHeight());
        if (dx != 0 || dy != 0) {
            panBy(dx, dy);
        }
    }

    private static float offsetInto(float start, float end, int size) {
        float length = end - start;
        // Shorter than the view, so it is centred: a span from 10 to 210 in a view of 400 moves by
        // (400 - 200) / 2 - 10 = 90.
        if (length < size) {
            return (size - length) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    /**
     * Forgets the picture and any zoom.
     */
    public void clear() {
        bitmapDisplayed.bitmap = null;
        // The drawable is dropped as well, so the view no longer draws the bitmap it has stopped
        // tracking.
        setImageDrawable(null);
        baseMatrix.reset();
        suppMatrix.reset();
    }

    /**
     * The bitmap shown, which this view may free.
     */
    public static final class DisplayedBitmap {
        private Bitmap bitmap;

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Frees the pixels unless they are already freed, then drops the reference; a second call
         * finds null and does nothing.
         */
        public void recycle() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }
}
