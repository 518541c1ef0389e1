package com.velnebex.guidemaster.media;

import android.media.MediaPlayer;

/**
 * Playback operations and state queries for one player, so callers can drive playback without
 * reaching the underlying media player.
 */
public interface MediaControl {
    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int pos);

    boolean isPlaying();

    int getBufferPercentage();

    boolean isCompleted();

    float getAspectRatio();

    /**
     * Register a callback to be invoked when an error occurs during playback.
     */
    void setOnErrorListener(MediaPlayer.OnErrorListener l);

    /**
     * Register a callback to be invoked when playback is suspended.
     *
     * @param listener The callback that will be run
     */
    void setOnSuspendListener(CoolVideoView.OnSuspendListener listener);
}
