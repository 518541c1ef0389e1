/*
 * Supplies a per-frame matrix that rotates the view about the x axis, using a Camera created once
 * the animation is initialized. Each frame turns the progress into an angle, builds the rotation,
 * and shifts it so it pivots about the given centre. Then it reports the progress to the listener.
 * Duration and interpolator come from the usual Animation setters.
 */
package com.velnebex.guidemaster.ui.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips a view over its horizontal axis through (centerX, centerY). The view turns edge-on at
 * the halfway point and comes back face-on by the end, so a listener can swap the view's content
 * once the progress passes 0.5. forward picks the direction: top away from the viewer, or towards.
 */
public class Flip3DAnimation extends Animation {
    private final float centerX;
    private final float centerY;
    private final boolean forward;
    private Camera camera;
    private Flip3DListener flipListener;

    public Flip3DAnimation(float centerX, float centerY, boolean forward) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.forward = forward;
    }

    public void setFlipListener(Flip3DListener listener) {
        flipListener = listener;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is made here, so applyTransformation relies on initialize having run first,
        // which the animation framework does before the first frame.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0 to 90 degrees over the first half, then -90 back to 0, e.g. 0.25 gives 45 and 0.75
        // gives -45.
        float degrees = interpolatedTime <= 0.5f ? 180f * interpolatedTime
                : 180f * interpolatedTime - 180f;
        // Flipping the sign turns the other way: 0.25 then gives -45 and 0.75 gives 45.
        if (!forward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        // save and restore keep rotations from piling up in the Camera, so each frame starts from
        // no rotation.
        camera.save();
        camera.rotateX(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // The Camera rotates about the origin. preTranslate moves the centre to the origin before
        // the rotation and postTranslate moves it back after, so the view pivots about (centerX,
        // centerY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

        if (flipListener != null) {
            // The listener gets the raw interpolated progress, not the angle.
            flipListener.onFlip(interpolatedTime);
        }
    }

    public interface Flip3DListener {
        /**
         * Called on every frame with the progress from 0 to 1.
         */
        void onFlip(float flipInPercentage);
    }
}
