/*
 * Slides a view down by its parent's height over 500 ms and then sets it GONE through a listener
 * created for each call.
 */
package com.velnebex.guidemaster.ui.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 将View向下滑出并隐藏的动画
 */
public final class SlideOutAnimator {
    public final int stateOn = 1;
    public final int stateOff = 2;
    public final int stateNone = -1;

    /**
     * 滑动时长
     */
    private final int durationMs = 500;

    /**
     * 滑动开始偏移的时长
     */
    private final int startOffset = 0;

    /**
     * @param target 需要执行隐藏的View
     */
    public final void slideOut(View target) {
        // The Y delta runs from 0 to 1.0 of the parent's height, so the view moves straight down
        // and out while X stays put.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);

        animation.setDuration(durationMs);
        animation.setStartOffset(startOffset);
        // A TranslateAnimation only moves the drawing, so without this listener the view would
        // reappear in place when the animation ends.
        animation.setAnimationListener(new HideOnEndListener(target));
        target.startAnimation(animation);
    }

    /**
     * 动画结束时会隐藏此View
     */
    private final class HideOnEndListener implements Animation.AnimationListener {
        private View target;

        public HideOnEndListener(View target) {
            this.target = target;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE also frees the layout space the view took.
            target.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }

        @Override
        public final void onAnimationStart(Animation animation) {

        }
    }
}
