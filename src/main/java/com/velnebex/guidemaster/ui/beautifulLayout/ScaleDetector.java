/*
 * Passes touch events to the platform ScaleGestureDetector and forwards its begin, scale and end
 * events to a ScaleListener, with the pinch focus point on each scale. Inside onScale, the
 * listener reads getScaleFactor from the ScaleDetector it is handed. Callers feed every touch
 * event to onTouchEvent, and isInProgress reports whether a pinch is under way.
 */
package com.velnebex.guidemaster.ui.beautifulLayout;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns two-finger touches into pinch callbacks for a ScaleListener. getScaleFactor is the change
 * since the previous onScale.
 */
public class ScaleDetector {
    private final ScaleGestureDetector detector;

    public ScaleDetector(Context context, final ScaleListener listener) {
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The return value goes straight back to the platform detector, which uses it to
                // decide where the next factor is measured from.
                return listener.onScale(ScaleDetector.this, d.getFocusX(), d.getFocusY());
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                return listener.onScaleBegin();
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                listener.onScaleEnd();
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public float getScaleFactor() {
        return detector.getScaleFactor();
    }

    public boolean isInProgress() {
        return detector.isInProgress();
    }

    /**
     * The defaults begin every pinch and take no factor as applied; subclasses override only what
     * they use.
     */
    public static class ScaleListener {
        /**
         * Returning false ignores the pinch.
         */
        public boolean onScaleBegin() {
            return true;
        }

        /**
         * Returning true takes the factor as applied, so the next one is measured from here.
         */
        public boolean onScale(ScaleDetector detector, float focusX, float focusY) {
            // With the default false, the factor keeps being measured from the last accepted
            // point, so it grows over the pinch instead of starting afresh each event.
            return false;
        }

        public void onScaleEnd() {
        }
    }
}
