/*
 * Video player widget that inflates its own layout, wires a CoolVideoView to a ControlPanel and
 * loading or guide overlays, and coordinates with every other live instance through local
 * broadcasts so that only one plays at a time. Playback starts either from a direct Uri or by
 * resolving a page URL through ResolvedInfoListRequest; both paths end as stateReady or stateError
 * messages on messageHandler, which handleMessage turns into playback or error toasts.
 * attachActivity must run before fullscreen switching, the guide popups and most listener work
 * take effect, since those paths check or use activity. Static counters are shared by all
 * instances and are kept in step by setUp and onDetachedFromWindow.
 */
package com.velnebex.guidemaster.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.AudioFilePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.ResolvedInfoListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.umeng.analytics.MobclickAgent;

public class CoolPlayer extends RelativeLayout
        implements Handler.Callback, View.OnClickListener, PlayerHost, OrientationWatcher.OrientationListener {
    /**
     * Message codes for messageHandler. Being final ints with constant initializers, they are
     * compile-time constants, which is what lets handleMessage use them as switch case labels.
     */
    private final int stateReady = 1;
    private final int stateError = 2;

    private CoolVideoView videoView;
    private ControlPanel controls;
    private ProgressBar loadingBar;
    private TextView titleView;
    private View blankMask;

    /**
     * Shown at most once per prepare when guide 16 is stored and the screen is not landscape. It
     * is dismissed by a click, by entering fullscreen or by rotating to portrait.
     */
    private PopupWindow pointerPopup;
    private PopupWindow homeGuidePopup;
    private Button fullscreenButton;

    private BaseActivity activity;
    private boolean fullscreen;
    private int playerHeight;
    /**
     * -1 means no position has been captured; only positive values are seeked to.
     */
    private int savedPosition = -1;
    private boolean playingOnPause;
    private boolean prepared;

    private VideoPlayInfo playInfo;
    private MediaPlayer.OnCompletionListener completionListener;

    /**
     * Handler(Callback) binds to the looper of the thread that builds the view, so results from
     * loadVideoInfo's callback are handled there by handleMessage.
     */
    private final Handler messageHandler = new Handler(this);
    /**
     * Taken from priorityCount right after it is incremented, so it is at least 1 and unique per
     * instance in the process; senders stamp it on compete broadcasts.
     */
    private int prioritySeq;

    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;

    /**
     * Shared by all instances. instanceCount is raised in setUp and lowered on detach;
     * competeCount counts receipts of the current compete broadcast and is reset once every
     * instance has seen it.
     */
    private static int instanceCount;
    private static int priorityCount;
    private static int competeCount;

    private int gameId;
    private String gameName;

    /**
     * Holds the sender's video view between receivers during one compete round, so the last
     * receiver can resume it.
     */
    private static CoolVideoView activeVideoView;

    /**
     * This constructor reads no styled attributes, so fullscreen stays false.
     */
    public CoolPlayer(Context context) {
        super(context);
        setUp();
    }

    public CoolPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the CoolPlayer styleable is read as the cover-screen flag. At construction
        // activity is still null, so enterFullscreen returns at its guard and only setTitleStyle
        // changes the view.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CoolPlayer);
        setIsCoverScreen(array.getBoolean(0, false));
        setUp();
        if (fullscreen) {
            enterFullscreen();
            setTitleStyle();
        }
    }

    public CoolPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CoolPlayer);
        setIsCoverScreen(array.getBoolean(0, false));
        setUp();
        if (fullscreen) {
            enterFullscreen();
            setTitleStyle();
        }
    }

    private void setUp() {
        // In the layout editor nothing is inflated and every view field stays null.
        if (isInEditMode()) {
            return;
        }
        playInfo = new VideoPlayInfo();
        // Inflating with attachToRoot true adds the layout's children to this view, which is why
        // the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_cool_play, this, true);
        videoView = (CoolVideoView) findViewById(R.id.main_video);
        controls = new ControlPanel(getContext(), (RelativeLayout) findViewById(R.id.main_ctrl), this);
        loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
        titleView = (TextView) findViewById(R.id.play_title);
        blankMask = findViewById(R.id.blank_mask);
        blankMask.setOnClickListener(this);
        fullscreenButton = (Button) findViewById(R.id.ftwin);

        setBackgroundColor(Color.parseColor("#EE000000"));
        videoView.setPlayerHost(this);
        videoView.setBackgroundColor(Color.parseColor("#CC000000"));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once prepared, the dark placeholder background is cleared and the spinner
                // hidden. prepared is assigned only here, so isReady stays true for the life of
                // this view after the first prepare.
                videoView.setBackgroundColor(Color.parseColor("#00000000"));
                loadingBar.setVisibility(GONE);
                prepared = true;
                if (activity == null) {
                    return;
                }
                if (GuideMasterApp.getInstance().isGuideStored(16)
                        && getContext().getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE) {
                    RelativeLayout layout = (RelativeLayout)
                            activity.getLayoutInflater().inflate(R.layout.float_video_button_guide, null);
                    pointerPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
                    pointerPopup.showAtLocation(activity.getPage(), Gravity.TOP | Gravity.LEFT, 0, 0);
                    // Keeps the controls showing so the fullscreen button stays under the pointer.
                    // onClick and onConfigurationChanged unlock them again.
                    controls.lockVisible();

                    View pointer = layout.findViewById(R.id.button_pointer);
                    pointer.setOnClickListener(CoolPlayer.this);
                    layout.setOnClickListener(CoolPlayer.this);

                    // place the blinking pointer over the fullscreen button
                    int[] buttonLocation = new int[2];
                    // The popup fills the window from its top-left corner, so window coordinates
                    // used as margins line up the pointer with the button. Example: a 96x96 button
                    // at (900, 480) gives a pointer with left margin 900, top margin 480 and size
                    // 96x96.
                    fullscreenButton.getLocationInWindow(buttonLocation);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pointer.getLayoutParams();
                    layoutParams.setMargins(buttonLocation[0], buttonLocation[1], 0, 0);
                    layoutParams.width = fullscreenButton.getWidth();
                    layoutParams.height = fullscreenButton.getHeight();

                    // Fades fully out over 700 ms and back in over the next 700 ms, repeating
                    // without end.
                    AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
                    alphaAnim.setDuration(700);
                    alphaAnim.setRepeatCount(Animation.INFINITE);
                    alphaAnim.setRepeatMode(Animation.REVERSE);
                    pointer.startAnimation(alphaAnim);
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Controls are refreshed only when attached; the external completion listener is
                // called either way.
                if (activity != null) {
                    controls.refreshPlayState();
                    controls.onPlayComplete();

                }
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });

        videoView.setOnSuspendListener(new CoolVideoView.OnSuspendListener() {
            @Override
            public void onSuspendChanged(boolean suspend) {
                // On suspend the spinner is hidden and the idle state shown; on resume the
                // controls reread the play state.
                if (suspend) {
                    loadingBar.setVisibility(GONE);
                    controls.showIdleState();
                    return;
                }
                controls.refreshPlayState();
            }
        });

        setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);

        // priorityCount is never decremented, so sequence numbers are not reused. Example: after
        // two players are created and detached, a third still gets prioritySeq 3 while
        // instanceCount is 1.
        instanceCount++;
        priorityCount++;
        prioritySeq = priorityCount;

        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A missing extra yields 0, which matches no instance because every prioritySeq is
                // at least 1.
                int seq = intent.getIntExtra("priority_seq", 0);
                if (activity != null && "local.FLOAT_VIDEO_DISMISS_ACTION".equals(action)) {
                    // For dismiss type 3 the intent carries the floating window's VideoPlayInfo.
                    // If its video differs from this one, this activity finishes; the detail page
                    // for that video is opened in both cases. If it is the same video and it was
                    // playing, playback resumes here unless it already is.
                    if (intent.getIntExtra("dismissType", 0) == 3) {
                        VideoPlayInfo info = intent.getParcelableExtra("playInfo");
                        if (playInfo.videoId != info.videoId) {
                            activity.finish();
                        }
                        PageNavigator.openVideoDetail(GuideMasterApp.getInstance(), info.videoId, info.title, info.videoUri, gameId, gameName);
                        if (playInfo.videoId == info.videoId && info.playing) {
                            if (!videoView.isVideoPlaying()) {
                                controls.resumePlay();
                            }
                        }
                    }
                    // Any dismiss action, whatever its type, also closes the home guide popup and
                    // hides the blank mask that showHomeGuide raised.
                    if (homeGuidePopup != null && homeGuidePopup.isShowing()) {
                        homeGuidePopup.dismiss();
                    }
                    blankMask.setVisibility(GONE);
                }

                // every other player pauses; once all players got the broadcast, the sender's view resumes
                if ("local.FIRE_MEDIA_PLAYER_COMPETE ".equals(action)) {
                    competeCount++;
                    if (seq != prioritySeq) {
                        videoView.pausePlay();
                    } else {
                        activeVideoView = videoView;
                    }
                    if (competeCount == instanceCount) {
                        competeCount = 0;
                        if (activeVideoView != null) {
                            activeVideoView.resumePlay();
                            activeVideoView = null;
                        }
                    }
                }
            }
        };
        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onDetachedFromWindow removes it from both.
        broadcastManager.registerReceiver(receiver,
                new IntentFilter("local.FLOAT_VIDEO_DISMISS_ACTION"));
        broadcastManager.registerReceiver(receiver,
                new IntentFilter("local.FIRE_MEDIA_PLAYER_COMPETE "));
    }

    /**
     * Resolves playInfo.pageUrl into a playable source. The first entry's src becomes videoUri and
     * stateReady is posted. An empty list posts stateError with no obj, and a request error posts
     * stateError carrying the exception, so handleMessage can check it for a StatusException.
     */
    private void loadVideoInfo() {
        ResolvedInfoListRequest request = new ResolvedInfoListRequest();
        request.getTypedParam().setUrl(playInfo.pageUrl);
        request.send(new Callback() {
            @Override
            public void onSuccess(BasePojo pojo) {
                // Assumes the response is a PagedResult whose entries are AudioFilePojo items.
                PagedResult videoFiles = (PagedResult) pojo;
                int result = videoFiles.list.size();
                if (result > 0) {
                    playInfo.videoUri = Uri.parse(((AudioFilePojo) videoFiles.list.get(0)).src);
                    messageHandler.sendEmptyMessage(stateReady);
                } else {
                    messageHandler.sendEmptyMessage(stateError);
                }
            }

            @Override
            public void onError(Exception error) {
                CrashLogger.logError("get video data error:" + error.getMessage());
                Message message = messageHandler.obtainMessage();
                message.what = stateError;
                message.obj = error;
                messageHandler.sendMessage(message);
            }
        });
    }

    public void setGameId(int id) {
        gameId = id;
    }

    public void setGameName(String name) {
        gameName = name;
    }

    /**
     * playerHeight is used later by exitFullscreen as the layout weight. The screen is kept on for
     * as long as this activity window has the flag.
     */
    public void attachActivity(BaseActivity activity, int height) {
        this.activity = activity;
        playerHeight = height;
        OrientationWatcher watcher = OrientationWatcher.getInstance(this.activity);
        watcher.setListener(this);
        watcher.enable();
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On an activity state change, captures whether the video was playing and its position.
        // Example: playing at 42000 ms gives playingOnPause true and savedPosition 42000.
        this.activity.addListener(new BaseActivity.StateListener() {
            @Override
            public void onStateChange() {
                playingOnPause = videoView.isVideoPlaying();
                savedPosition = controls.getCurrentPosition();
            }
        });

        this.activity.removeListener(new BaseActivity.StateListener() {
            @Override
            public void onStateChange() {
                if (savedPosition > 0) {
                    videoView.seekToPosition(savedPosition);
                }
                if (playingOnPause) {
                    videoView.startPlay();
                }
            }
        });
    }

    public void setIsCoverScreen(boolean isCoverScreen) {
        fullscreen = isCoverScreen;
    }

    /**
     * Hides the title's parent, which removes the whole title bar rather than the text alone.
     */
    public void hideTitleBar() {
        ((View) titleView.getParent()).setVisibility(GONE);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Pauses other players and stores the Uri without starting playback. A later startPlayback
     * finds videoUri set and posts stateReady directly.
     */
    public void prepareVideoUri(long videoId, String videoName, Uri uri) {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);

        playInfo.videoId = videoId;
        playInfo.title = videoName;
        playInfo.videoUri = uri;
    }

    /**
     * Stores the page URL and shows the idle state without broadcasting. The URL is resolved only
     * when startPlayback finds videoUri null.
     */
    public void applyVideoUrl(long videoId, String videoName, String url) {
        playInfo.videoId = videoId;
        playInfo.title = videoName;
        playInfo.pageUrl = url;

        loadingBar.setVisibility(GONE);
        controls.showIdleState();
    }

    /**
     * videoId is reset to 0 because a page URL carries no id, and resolution starts at once
     * through loadVideoInfo.
     */
    public void playByUrl(String videoName, String url) {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);

        playInfo.videoId = 0L;
        playInfo.title = videoName;
        playInfo.pageUrl = url;

        titleView.setText(playInfo.title);
        loadVideoInfo();
    }

    /**
     * Playback starts through a stateReady message, so it begins only when messageHandler
     * processes the message, after this call returns.
     */
    public void playVideoUri(long videoId, String videoName, Uri uri) {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);

        playInfo.videoId = videoId;
        playInfo.title = videoName;
        playInfo.videoUri = uri;

        titleView.setText(playInfo.title);
        messageHandler.sendEmptyMessage(stateReady);
    }

    /**
     * Replaces playInfo with the given object and seeks to its saved position before starting. The
     * spinner shown here is hidden again in onPrepared.
     */
    public void playVideoInfo(VideoPlayInfo info) {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);

        playInfo = info;

        loadingBar.setVisibility(VISIBLE);
        videoView.setVideoURI(playInfo.videoUri);
        videoView.seekToPosition(playInfo.position);
        videoView.startPlay();
    }

    /**
     * Back is consumed only in fullscreen, where it leaves fullscreen and logs an analytics event.
     * Otherwise false tells the caller to handle the key itself.
     */
    public boolean handleBackPressed(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullscreen) {
                toggleFullscreen();
                MobclickAgent.onEvent(getContext(), "videodetail_fullplayer", "back");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onOrientationChange(int orientation) {
        // Acts only when the orientation and the fullscreen flag disagree, so repeated reports of
        // the same orientation do nothing.
        if (!fullscreen && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
            fullscreen = true;
        } else if (fullscreen && orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullscreen();
            fullscreen = false;
        }
    }

    @Override
    public boolean isReady() {
        return prepared;
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public boolean isAttached() {
        return activity != null;
    }

    @Override
    public ControlPanelContract getControls() {
        return controls;
    }

    @Override
    public MediaControl getVideoView() {
        return videoView;
    }

    @Override
    public VideoPlayInfo getVideoPlayInfo() {
        return playInfo;
    }

    @Override
    public void showHomeGuide() {
        blankMask.setVisibility(VISIBLE);
        if (GuideMasterApp.getInstance().isGuideStored(32)) {
            RelativeLayout layout = (RelativeLayout)
                    activity.getLayoutInflater().inflate(R.layout.float_video_home_guide, null);
            homeGuidePopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            homeGuidePopup.showAtLocation(activity.getPage(), Gravity.TOP | Gravity.LEFT, 0, 0);

            layout.setOnClickListener(CoolPlayer.this);
            homeGuidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    GuideMasterApp.getInstance().markGuideStored(32);
                }
            });
        }
    }

    @Override
    public void broadcastCompete() {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void startPlayback() {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);

        loadingBar.setVisibility(VISIBLE);
        if (playInfo.videoUri != null) {
            messageHandler.sendEmptyMessage(stateReady);
        } else {
            loadVideoInfo();
        }
    }

    @Override
    public void toggleFullscreen() {
        if (activity == null) {
            return;
        }
        if (fullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
        fullscreen = !fullscreen;
    }

    /**
     * Hides the rest of the page, marks the window fullscreen and fills the parent with weight 0.
     * Sensor landscape lets either landscape direction be used. A showing FloatVideoWindow is
     * handed the game id and name and told the orientation. The pointer popup is dismissed because
     * the button it points at is now invisible.
     */
    private void enterFullscreen() {
        if (activity == null) {
            return;
        }
        activity.hideContent();
        controls.setFullscreenMode(true);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // LinearLayout.LayoutParams assumes the parent of this view is a LinearLayout.
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        fullscreenButton.setVisibility(INVISIBLE);

        if (FloatVideoWindow.isShowing()) {
            FloatVideoWindow floatWindow = FloatVideoWindow.getInstance();
            floatWindow.setGameId(gameId);
            floatWindow.setSource(gameName);
            floatWindow.onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
        }
        if (pointerPopup != null && pointerPopup.isShowing()) {
            pointerPopup.dismiss();
        }
    }

    /**
     * Restores the page and window and locks the orientation to portrait. The height is 0 with
     * playerHeight as the weight, so the player's share of the parent comes from that weight. The
     * pointer popup is not shown again here.
     */
    private void exitFullscreen() {
        if (activity == null) {
            return;
        }
        activity.showContent();

        controls.setFullscreenMode(false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, playerHeight));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        fullscreenButton.setVisibility(VISIBLE);

        if (FloatVideoWindow.isShowing()) {
            FloatVideoWindow floatWindow = FloatVideoWindow.getInstance();
            floatWindow.setGameId(gameId);
            floatWindow.setSource(gameName);
            floatWindow.onOrientationChange(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case stateError:
                loadingBar.setVisibility(GONE);
                controls.showIdleState();
                if (message.obj instanceof StatusException) {
                    StatusException se = (StatusException) message.obj;
                    // for this status the video page is opened in a browser instead
                    if (se.statusCode == 4000038) {
                        Toast.makeText(getContext(), se.getMessage(), Toast.LENGTH_SHORT).show();
                        Context context = getContext();
                        String url = playInfo.pageUrl;
                        // ACTION_VIEW with no app able to open the URL throws, so the catch shows
                        // a no-browser toast instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, context.getString(R.string.state_find_no_browser),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
                // Empty results and every other error, including other StatusException codes, end
                // here with the buffer-failed toast.
                Toast.makeText(getContext(), getContext().getString(R.string.video_buffer_failed),
                        Toast.LENGTH_SHORT).show();
                break;
            case stateReady:
                // Sets the resolved or given Uri and takes focus before starting. The spinner
                // stays up until onPrepared hides it.
                videoView.setVideoURI(playInfo.videoUri);
                requestFocus();
                videoView.startPlay();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Tapping the player toggles the controls only once the video is prepared. Before that,
        // the click falls through to the id switch.
        if (v.equals(this) && videoView.isVideoPrepared()) {
            controls.toggleVisible();
        } else {

            switch (v.getId()) {
                case R.id.vb_guide_layout:
                case R.id.button_pointer:
                    // A tap on the pointer clicks the ftwin button, running whatever listener that
                    // button has. A tap anywhere on the guide layout only dismisses the popup.
                    if (v.getId() == R.id.button_pointer) {
                        findViewById(R.id.ftwin).performClick();
                    }
                    // Guide 16 is marked stored only when the popup exists. The controls are
                    // unlocked and hidden after 1000 ms.
                    if (pointerPopup != null) {
                        controls.unlockVisible();
                        controls.hideDelayed(1000);
                        pointerPopup.dismiss();
                        GuideMasterApp.getInstance().markGuideStored(16);
                    }
                    break;
                case R.id.vh_guide_layout:
                    if (homeGuidePopup != null) {
                        homeGuidePopup.dismiss();
                    }
                    break;
                case R.id.back_btn:
                    ((Activity) getContext()).finish();
                    break;
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (pointerPopup != null) {
                controls.unlockVisible();
                controls.hideDelayed(1000);
                pointerPopup.dismiss();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        instanceCount--;

        if (activity != null && FloatVideoWindow.isShowing()) {
            FloatVideoWindow floatWindow = FloatVideoWindow.getInstance();
            floatWindow.setGameId(gameId);
            floatWindow.setSource(gameName);
            OrientationWatcher.getInstance(activity).setListener(floatWindow);
        } else if (instanceCount == 0) {
            OrientationWatcher.getInstance(getContext()).disable();
        }
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Shows the title bar and hides the fullscreen button and the cover view.
     */
    public void setTitleStyle() {
        ((View) titleView.getParent()).setVisibility(VISIBLE);
        fullscreenButton.setVisibility(GONE);
        findViewById(R.id.cover).setVisibility(GONE);
    }
}
