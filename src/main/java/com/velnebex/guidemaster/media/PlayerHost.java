/*
 * Lists what ControlPanel and CoolVideoView call on the player: its state, its controls and video
 * view, the current video, and the actions behind the buttons.
 */
package com.velnebex.guidemaster.media;

/**
 * The player as its controls and video view see it (CoolPlayer).
 */
public interface PlayerHost {
    /** The video is prepared. */
    boolean isReady();

    boolean isFullscreen();

    /** An Activity hosts the player (not the floating window). */
    boolean isAttached();

    ControlPanelContract getControls();

    MediaControl getVideoView();

    /**
     * Source of the id, title, uri and page url copied into the floating window's info.
     */
    VideoPlayInfo getVideoPlayInfo();

    /** Masks the page's player while the floating window plays, with a one-time guide. */
    void showHomeGuide();

    /** Tells the other players to pause. */
    void broadcastCompete();

    /** Plays the video, resolving its uri from the page url first when needed. */
    void startPlayback();

    void toggleFullscreen();
}
