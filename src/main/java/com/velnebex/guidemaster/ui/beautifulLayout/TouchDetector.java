/*
 * Feeds touch events to a platform GestureDetector and passes three of its events on to a
 * TouchListener, dropping the rest. A single tap is reported only once the detector is sure no
 * second tap follows, so a double tap yields onDoubleTap and no single taps. Scrolls pass on
 * distances only, without the events.
 */
package com.velnebex.guidemaster.ui.beautifulLayout;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns touch events into single taps, scrolls (distance since the last event) and double taps
 * for a TouchListener.
 */
public class TouchDetector {
    private final GestureDetector detector;

    public TouchDetector(Context context, final TouchListener listener) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onSingleTapConfirmed waits out the double-tap timeout, so it fires later than
                // the finger lifting.
                return listener.onSingleTap();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Distances are old position minus new: a finger moving right gives a negative
                // distanceX.
                return listener.onScroll(distanceX, distanceY);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * Each callback returns whether it handled the gesture; by default none does.
     */
    public static class TouchListener {
        public boolean onSingleTap() {
            return false;
        }

        public boolean onScroll(float distanceX, float distanceY) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }
}
