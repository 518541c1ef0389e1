package com.velnebex.guidemaster.media;

/**
 * The controls of a player as others drive them.
 */
public interface ControlPanelContract {
    /** Playback has been started by the host: the controls show the playing state. */
    void start();
}
