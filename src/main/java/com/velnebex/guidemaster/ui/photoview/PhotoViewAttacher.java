/*
 * Zoom and movement use the view's own scale, pivot and translation, not the image matrix, so the
 * whole view is transformed. onTouch feeds every event to a scale detector in the view's own
 * coordinates and to a gesture detector in the parent's coordinates; tap handlers map points back
 * with toView. zoomTo clamps the scale and then calls moveBy, which keeps the enlarged view
 * covering its original bounds.
 */
package com.velnebex.guidemaster.ui.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Gives an ImageView photo gestures: pinch or double tap to zoom (1x to 3x, around the fingers),
 * drag to move a zoomed photo, and single taps reported to the listeners. A tap on the picture
 * goes to the photo-tap listener when there is one; any other tap goes to the view-tap listener.
 */
public class PhotoViewAttacher implements View.OnTouchListener {
    /**
     * The scale always stays between MIN_SCALE and MAX_SCALE; MID_SCALE is the double-tap zoom.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnPhotoTapListener photoTapListener;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        gestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // isOnPhoto is checked only when a photo listener exists; otherwise any
                        // tap goes to the view listener.
                        if (photoTapListener != null && isOnPhoto(e)) {
                            photoTapListener.onPhotoTap();
                        } else if (viewTapListener != null) {
                            viewTapListener.onViewTap();
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        float scale = PhotoViewAttacher.this.imageView.getScaleX();
                        float[] point = toView(e);
                        // At 1x or 1.5x a double tap zooms to 2x at the tapped point; at 2x or
                        // more it goes back to 1x.
                        zoomTo(scale < MID_SCALE ? MID_SCALE : MIN_SCALE, point[0], point[1]);
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                            float distanceY) {
                        // The distances are previous minus current position, so negating them
                        // moves the photo with the finger; moveBy does nothing at 1x.
                        moveBy(-distanceX, -distanceY);
                        return true;
                    }
                });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Multiplies the current scale by this step's factor: 2.0 x 1.1 gives 2.2,
                        // while 2.9 x 1.1 is clamped to 3.
                        zoomTo(PhotoViewAttacher.this.imageView.getScaleX() * detector.getScaleFactor(),
                                detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    /**
     * Back to 1x, unmoved.
     */
    public void reset() {
        imageView.setScaleX(MIN_SCALE);
        imageView.setScaleY(MIN_SCALE);
        imageView.setTranslationX(0);
        imageView.setTranslationY(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While zoomed the photo keeps the gesture, so a pager holding it does not turn the page.
        if (imageView.getScaleX() > MIN_SCALE && imageView.getParent() != null) {
            imageView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        // The gesture detector works in the parent's frame, which does not move with the photo.
        MotionEvent parentEvent = MotionEvent.obtain(event);
        parentEvent.transform(imageView.getMatrix());
        gestureDetector.onTouchEvent(parentEvent);
        parentEvent.recycle();
        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Scales around the point (x, y) of the view, which stays put on screen.
     */
    private void zoomTo(float scale, float x, float y) {
        // 3.5 becomes 3; 0.8 becomes 1, which resets instead of scaling.
        scale = Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE));
        if (scale == MIN_SCALE) {
            reset();
            return;
        }
        imageView.setPivotX(x);
        imageView.setPivotY(y);
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        // Changing the pivot moves a scaled view; translation keeps it inside its own bounds.
        moveBy(0, 0);
    }

    /**
     * Moves a zoomed photo, never past the edges of the enlarged picture.
     */
    private void moveBy(float dx, float dy) {
        // X scale stands for both axes; every path here sets them equal.
        float scale = imageView.getScaleX();
        if (scale <= MIN_SCALE) {
            return;
        }
        float w = imageView.getWidth();
        float h = imageView.getHeight();
        // With pivot p, the scaled view spans p - p*s .. p + (w - p)*s before translation.
        float left = imageView.getPivotX() * (1 - scale);
        float top = imageView.getPivotY() * (1 - scale);
        // With w 100, pivot 50 and scale 2, left is -50 and tx is held in -50..50, so the enlarged
        // view always covers 0..100.
        float tx = clamp(imageView.getTranslationX() + dx, w - (left + w * scale), -left);
        float ty = clamp(imageView.getTranslationY() + dy, h - (top + h * scale), -top);
        imageView.setTranslationX(tx);
        imageView.setTranslationY(ty);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    private boolean isOnPhoto(MotionEvent e) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return false;
        }
        // The drawn picture in view coordinates: the drawable's own size mapped through the
        // ImageView's image matrix, then shifted by the padding.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageView.getImageMatrix().mapRect(rect);
        rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        float[] point = toView(e);
        return rect.contains(point[0], point[1]);
    }

    private float[] toView(MotionEvent e) {
        Matrix inverse = new Matrix();
        // The view's transform maps its own coordinates to the parent's; the inverse takes a
        // parent-frame event point back into the view.
        imageView.getMatrix().invert(inverse);
        float[] point = {e.getX(), e.getY()};
        inverse.mapPoints(point);
        return point;
    }

    public interface OnPhotoTapListener {
        void onPhotoTap();
    }

    public interface OnViewTapListener {
        void onViewTap();
    }
}
