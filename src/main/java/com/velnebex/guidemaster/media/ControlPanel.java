/*
 * Drives the player's control overlay with two main-thread tasks. tickTask refreshes position,
 * length, buffer and the play icon once a second while the video plays, and it stops itself when
 * playback stops; hideTask hides the panel unless lockVisible is in force. start, refreshPlayState
 * and the play paths drop any pending tick before posting a new one, so only one tick loop runs.
 * Taps go through onClick to PlayerHost for playback, fullscreen and the floating window, and seek
 * bar drags seek the video and hold the panel open until the touch ends.
 */
package com.velnebex.guidemaster.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnebex.guidemaster.R;

/**
 * The control layer of CoolPlayer (main_ctrl): the large play button, play/pause, position and
 * length, the seek bar, the fullscreen ("cover") button and the floating window ("ftwin") button,
 * which hands the video on to FloatVideoWindow. Shown on a tap, hidden again after a while.
 */
public class ControlPanel implements ControlPanelContract, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Milliseconds the panel stays up after it is shown, after playback starts or after a drag
     * ends.
     */
    private static final int HIDE_DELAY = 3000;
    private static final int TICK = 1000;

    private final PlayerHost host;
    private final RelativeLayout panel;
    private final View centerPlay;
    private final ImageView pauseButton;
    private final ImageView coverButton;
    private final TextView currentTime;
    private final TextView totalTime;
    private final SeekBar progress;
    /**
     * Main-looper handler, so both tasks touch views on the UI thread whoever posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While set, hideTask does nothing and the panel stays visible.
     */
    private boolean locked;
    /** 0 when the player was opened from the index page, else from a video list (FloatVideoWindow). */
    private int from;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            if (!locked) {
                panel.setVisibility(View.INVISIBLE);
            }
        }
    };

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            showProgress();
            // Reschedules itself only while playing. Once playback stops, the loop ends after
            // setting the play icon, and a later start or refreshPlayState has to post it again.
            if (host.getVideoView().isPlaying()) {
                handler.postDelayed(this, TICK);
            } else {
                updatePausePlay();
            }
        }
    };

    public ControlPanel(Context context, RelativeLayout panel, PlayerHost host) {
        this.host = host;
        this.panel = panel;
        centerPlay = panel.findViewById(R.id.center_play);
        pauseButton = (ImageView) panel.findViewById(R.id.pause);
        coverButton = (ImageView) panel.findViewById(R.id.cover);
        currentTime = (TextView) panel.findViewById(R.id.time_current);
        totalTime = (TextView) panel.findViewById(R.id.time);
        progress = (SeekBar) panel.findViewById(R.id.play_progress);
        centerPlay.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        coverButton.setOnClickListener(this);
        panel.findViewById(R.id.ftwin).setOnClickListener(this);
        progress.setOnSeekBarChangeListener(this);
    }

    @Override
    public void start() {
        centerPlay.setVisibility(View.GONE);
        updatePausePlay();
        // Removing first keeps a second tick loop from starting when start runs while one is
        // pending.
        handler.removeCallbacks(tickTask);
        handler.post(tickTask);
        hideDelayed(HIDE_DELAY);
    }

    /** Keeps the controls on screen until unlockVisible. */
    public void lockVisible() {
        locked = true;
        // A hide already scheduled is dropped too. unlockVisible does not schedule a new one, so
        // the panel stays until the next hideDelayed or toggle.
        handler.removeCallbacks(hideTask);
        panel.setVisibility(View.VISIBLE);
    }

    public void unlockVisible() {
        locked = false;
    }

    public void hideDelayed(int delayMillis) {
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, delayMillis);
    }

    public void toggleVisible() {
        if (panel.getVisibility() == View.VISIBLE) {
            // Hides at once; when locked, the tap leaves the panel shown.
            hideTask.run();
        } else {
            panel.setVisibility(View.VISIBLE);
            showProgress();
            hideDelayed(HIDE_DELAY);
        }
    }

    public void refreshPlayState() {
        updatePausePlay();
        // Only a playing video restarts the tick; a paused one keeps its last shown position.
        if (host.getVideoView().isPlaying()) {
            centerPlay.setVisibility(View.GONE);
            handler.removeCallbacks(tickTask);
            handler.post(tickTask);
        }
    }

    public void onPlayComplete() {
        handler.removeCallbacks(tickTask);
        handler.removeCallbacks(hideTask);
        // The last tick may have shown a position up to a second short of the end, so the bar is
        // filled to max.
        progress.setProgress(progress.getMax());
        panel.setVisibility(View.VISIBLE);
        centerPlay.setVisibility(View.VISIBLE);
        updatePausePlay();
    }

    /** Nothing plays: the large play button waits for a tap. */
    public void showIdleState() {
        handler.removeCallbacks(tickTask);
        handler.removeCallbacks(hideTask);
        panel.setVisibility(View.VISIBLE);
        centerPlay.setVisibility(View.VISIBLE);
        updatePausePlay();
    }

    /** Plays on in this player (the floating window gave the video back). */
    public void resumePlay() {
        host.broadcastCompete();
        host.getVideoView().start();
        start();
    }

    public int getCurrentPosition() {
        return host.getVideoView().getCurrentPosition();
    }

    public void setFullscreenMode(boolean fullscreen) {
        coverButton.setImageResource(fullscreen ? R.drawable.video_non_cover_icon : R.drawable.video_cover_icon);
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void updatePausePlay() {
        pauseButton.setImageResource(host.getVideoView().isPlaying()
                ? R.drawable.video_pause_icon : R.drawable.video_play_icon);
    }

    private void play() {
        // For a prepared video, the other players are paused, this one starts and the controls
        // switch to playing. Otherwise the large button is hidden and the host starts loading the
        // video.
        if (host.isReady()) {
            host.broadcastCompete();
            host.getVideoView().start();
            start();
        } else {
            centerPlay.setVisibility(View.GONE);
            host.startPlayback();
        }
    }

    /** Hands the video to the floating window, which plays it on from here. */
    private void openFloatWindow() {
        // Does nothing inside the floating window itself or before the video is prepared.
        if (!host.isAttached() || !host.isReady()) {
            return;
        }
        MediaControl video = host.getVideoView();
        VideoPlayInfo current = host.getVideoPlayInfo();
        VideoPlayInfo info = new VideoPlayInfo();
        info.videoId = current.videoId;
        info.title = current.title;
        info.videoUri = current.videoUri;
        info.pageUrl = current.pageUrl;
        info.position = video.getCurrentPosition();
        info.aspectRatio = video.getAspectRatio();
        // the window plays it at once
        info.playing = true;
        // Paused before the window shows, so the two never play at once; the tick loop sees the
        // pause and ends.
        video.pause();
        updatePausePlay();
        FloatVideoWindow.setListMode(from);
        FloatVideoWindow.show(info);
        host.showHomeGuide();
    }

    private void showProgress() {
        MediaControl video = host.getVideoView();
        int duration = video.getDuration();
        int position = video.getCurrentPosition();
        // Before preparation the duration is not positive, so the bar and the length keep their
        // old values and only the position text changes.
        if (duration > 0) {
            progress.setMax(duration);
            progress.setProgress(position);
            // Buffer mark in milliseconds, with the duration divided first: 250050 ms at 40% gives
            // 2500 * 40 = 100000.
            progress.setSecondaryProgress(duration / 100 * video.getBufferPercentage());
            totalTime.setText(formatTime(duration));
        }
        currentTime.setText(formatTime(position));
    }

    private static String formatTime(int millis) {
        // Minutes are not wrapped into hours: 3725000 ms is 3725 s and reads 62:05.
        int seconds = millis / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.center_play) {
            play();
        } else if (id == R.id.pause) {
            if (host.getVideoView().isPlaying()) {
                host.getVideoView().pause();
                // A paused video keeps the panel up: the pending hide is dropped and none is
                // scheduled.
                handler.removeCallbacks(hideTask);
                updatePausePlay();
            } else {
                play();
            }
        } else if (id == R.id.cover) {
            host.toggleFullscreen();
        } else if (id == R.id.ftwin) {
            openFloatWindow();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
        // setProgress in showProgress also lands here, with fromUser false. Only drags seek, so
        // the refresh never seeks the video.
        if (fromUser) {
            host.getVideoView().seekTo(position);
            currentTime.setText(formatTime(position));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Keeps the panel shown for the whole drag; onStopTrackingTouch schedules the hide again.
        handler.removeCallbacks(hideTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        hideDelayed(HIDE_DELAY);
    }
}
