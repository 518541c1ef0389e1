/*
 * Wraps VideoView and keeps flags in step with its calls. setVideoURI resets prepared and
 * completed, start clears completed, completion sets it, and playRequested follows start and
 * pause. Its own prepared and completion listeners are installed once through super, and the
 * public setters only store an outer listener that those listeners call in turn. pausePlay and
 * resumePlay pair up through suspended, so a pause by another player can be undone without
 * restarting a video the user paused.
 */
package com.velnebex.guidemaster.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of CoolPlayer. Besides the VideoView calls it knows whether it is prepared or has
 * completed, and it reports when another player suspends it (pausePlay) and lets it go on
 * (resumePlay).
 */
public class CoolVideoView extends VideoView implements MediaControl {

    public interface OnSuspendListener {
        void onSuspendChanged(boolean suspend);
    }

    private PlayerHost playerHost;
    private OnSuspendListener suspendListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private boolean prepared;
    private boolean completed;
    private boolean suspended;
    /** Playback was asked for and not paused since (it may still be preparing). */
    private boolean playRequested;
    private float aspectRatio = 16f / 9;

    public CoolVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered on super because the overridden setter below only stores the caller's
        // listener; going through it here would lose this wrapper.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // A 1280 by 720 video gives 1.78. A zero size keeps the previous ratio, which is
                // 16/9 at first.
                if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                    aspectRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
                // If start was asked for before preparation finished, the controls switch to
                // playing now.
                if (playerHost != null && playRequested) {
                    playerHost.getControls().start();
                }
            }
        });
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed = true;
                // Completion counts as no longer requested, so a later pausePlay leaves the video
                // alone.
                playRequested = false;
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
    }

    public void setPlayerHost(PlayerHost host) {
        playerHost = host;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnSuspendListener(OnSuspendListener listener) {
        suspendListener = listener;
    }

    @Override
    public void setVideoURI(android.net.Uri uri) {
        prepared = false;
        completed = false;
        super.setVideoURI(uri);
    }

    @Override
    public void start() {
        completed = false;
        playRequested = true;
        super.start();
    }

    @Override
    public void pause() {
        playRequested = false;
        super.pause();
    }

    public void startPlay() {
        // A direct start clears any suspension, so a later resumePlay does nothing.
        suspended = false;
        start();
    }

    /** Another player takes over: pauses and reports the suspension. */
    public void pausePlay() {
        // A paused or finished video is left alone and not marked suspended, so resumePlay will
        // not restart it.
        if (playRequested) {
            pause();
            suspended = true;
            if (suspendListener != null) {
                suspendListener.onSuspendChanged(true);
            }
        }
    }

    /** Plays on if pausePlay suspended it. */
    public void resumePlay() {
        if (suspended) {
            suspended = false;
            start();
            if (suspendListener != null) {
                suspendListener.onSuspendChanged(false);
            }
        }
    }

    public void seekToPosition(int position) {
        // Zero and negative positions are ignored, so a saved position of 0 leaves the video where
        // it is.
        if (position > 0) {
            seekTo(position);
        }
    }

    public boolean isVideoPlaying() {
        return isPlaying();
    }

    public boolean isVideoPrepared() {
        return prepared;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public float getAspectRatio() {
        return aspectRatio;
    }
}
