/*
 * Keeps one floating video player window on screen, added straight to the WindowManager and built
 * around a CoolPlayer, and lets the user move it, resize it, pause it or leave it. The first show
 * builds the window and adds its view; later shows reuse it, refit its height to the new aspect
 * ratio and play the new video. Every control shares one touch handler: moves on the zoom button
 * resize the window, moves anywhere else drag it, and a release without a drag is passed to
 * onClick as a click. dismiss removes the view, sends a local broadcast with the play info and a
 * dismiss type, and clears the instance. windowState tells a global-layout listener when to resize
 * the pause-mask buttons.
 */
package com.velnebex.guidemaster.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.IndexPage;
import com.velnebex.guidemaster.page.VideoDetailPage;
import com.velnebex.guidemaster.page.VideoListPage;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.umeng.analytics.MobclickAgent;

/**
 * 浮动的视频播放窗口，请注意该窗口为两种模式使用（默认+视频列表模式），
 * 通过{@link #setListMode(int)}设置{@link #sListMode}变量值，分别代表默认和视频列表模式
 * 该Window单例只有一个
 */
public final class FloatVideoWindow implements View.OnClickListener, View.OnTouchListener, OrientationWatcher.OrientationListener {
    // 0：从首页进入；其他值：从视频列表进入
    private static int sListMode;

    /**
     * In INITIAL or RESIZING the global-layout listener resizes the pause-mask buttons once and
     * then sets IDLE; ADJUSTED, set after an orientation clamp, is ignored by that listener.
     */
    private final int STATE_IDLE       = 0x000;
    private final int STATE_INITIAL    = 0x001;
    private final int STATE_RESIZING   = 0x002;
    private final int STATE_ADJUSTED   = 0x003;

    /**
     * Holds the application instance, not an activity, so the window can stay up while pages
     * change beneath it.
     */
    private Context       context;
    private View          rootView;
    private CoolPlayer    player;
    private LinearLayout  pauseMask;
    private WindowManager.LayoutParams layoutParams;
    private VideoPlayInfo playInfo;

    private ImageButton resumeButton;
    private ImageButton listButton;
    private ImageButton normalButton;

    private int gameId;
    private String source;

    /**
     * lastTouch holds the previous move position, used for per-event deltas; downRaw holds the
     * press position, used for the 8 pixel drag threshold; dragged decides whether ACTION_UP
     * counts as a click.
     */
    private float lastTouchX;
    private float lastTouchY;
    private float downRawX;
    private float downRawY;
    private boolean dragged;

    private int windowState = STATE_IDLE;

    /**
     * Looked up lazily from the application context before each use while it is still null.
     */
    private static WindowManager sWindowManager;
    /**
     * The single window. It is non-null from the first show until dismiss, and getInstance
     * returns null outside that span.
     */
    private static FloatVideoWindow sInstance;

    public static FloatVideoWindow getInstance() {
        return sInstance;
    }

    /**
     * Read on the next list-button press: 0 opens the index page's second tab, any other value
     * opens the video list for gameId.
     */
    public static void setListMode(int listMode) {
        sListMode = listMode;
    }

    private FloatVideoWindow(VideoPlayInfo playInfo) {
        context = GuideMasterApp.getInstance();
        this.playInfo = playInfo;

        // Inflated without a parent; it becomes the root of the overlay only when show adds it to
        // the WindowManager.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.window_videoplay, null);
        player = (CoolPlayer)rootView.findViewById(R.id.cool_play);
        player.hideTitleBar();
        pauseMask = (LinearLayout)rootView.findViewById(R.id.pause_mask);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal, so key input stays with the app below and touches
        // outside the window reach it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 5;
        // Starts 5 pixels from the left and 5 pixels below the player title height.
        layoutParams.y = context.getResources().getDimensionPixelSize(R.dimen.video_player_title_height) + 5;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (sWindowManager == null) {
            sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        }
        sWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Width is the screen width divided by 1.3, and height follows the aspect ratio; a 1080
        // pixel screen with a 16/9 video gives 830 by 466.
        layoutParams.width = (int)(displayMetrics.widthPixels / 1.3f);
        layoutParams.height = (int)(layoutParams.width / this.playInfo.aspectRatio);

        // All controls get this touch listener rather than click listeners; onTouch turns a
        // release without a drag into onClick, and a drag that starts on any control other than
        // the zoom button moves the window.
        rootView.setOnTouchListener(this);
        resumeButton = (ImageButton)rootView.findViewById(R.id.resume_btn);
        listButton = (ImageButton)rootView.findViewById(R.id.list_btn);
        normalButton = (ImageButton)rootView.findViewById(R.id.normal_btn);

        rootView.findViewById(R.id.close_btn).setOnTouchListener(this);
        rootView.findViewById(R.id.zoom_btn).setOnTouchListener(this);
        listButton.setOnTouchListener(this);
        normalButton.setOnTouchListener(this);
        pauseMask.setOnTouchListener(this);
        resumeButton.setOnTouchListener(this);
        player.setOnTouchListener(this);

        player.playVideoInfo(this.playInfo);
        player.getControls().start();
        // Completion and suspend both show the pause mask so the resume button is offered.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                pauseMask.setVisibility(View.VISIBLE);
            }
        });
        player.getVideoView().setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(context, context.getString(R.string.float_video_play_error), Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so the user sees only the toast and
                // the completion listener does not run.
                return true;
            }
        });
        player.getVideoView().setOnSuspendListener(new CoolVideoView.OnSuspendListener() {
            @Override
            public void onSuspendChanged(boolean flag) {
                pauseMask.setVisibility(View.VISIBLE);
            }
        });

        // Marks the first layout as pending, so the listener below can size the buttons once real
        // view sizes exist.
        windowState = STATE_INITIAL;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass; the state check limits the button work to the first
                // pass after creation or a resize.
                if (windowState == STATE_INITIAL || windowState == STATE_RESIZING) {
                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)resumeButton.getLayoutParams();
                    // Makes the resume button square from its laid-out height, with a bottom
                    // margin of one third of it; the list button's right margin is four fifths of
                    // that height.
                    layoutParams1.width = resumeButton.getHeight();
                    layoutParams1.bottomMargin = resumeButton.getHeight() / 3;
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)listButton.getLayoutParams();
                    layoutParams2.rightMargin = resumeButton.getHeight() * 4 / 5;
                    // A list button at least as wide as it is tall aligns its image to the end,
                    // otherwise to the start.
                    if (listButton.getWidth() >= listButton.getHeight()) {
                        listButton.setScaleType(ImageView.ScaleType.FIT_END);
                    } else {
                        listButton.setScaleType(ImageView.ScaleType.FIT_START);
                    }
                    // This layout request triggers another pass, but the IDLE state set next stops
                    // the adjustment from repeating.
                    pauseMask.requestLayout();
                    windowState = STATE_IDLE;
                }
            }
        });
    }

    // 调整窗口大小
    private void resizeWindow(int dx, int dy, int screenWidth) {
        // A zero delta on both axes leaves the window unchanged.
        if (dx != 0 || dy != 0) {
            // A width of zero or below, such as a MATCH_PARENT or WRAP_CONTENT constant, is
            // replaced by the view's measured width before the delta is added.
            if (layoutParams.width <= 0) {
                layoutParams.width = rootView.getWidth();
            }

            int expectedWidth = layoutParams.width + dx;
            int expectedHeight = layoutParams.height + dy;
            // dx takes priority: with dx set, height comes from the new width, otherwise width
            // comes from the new height, so the aspect ratio holds; 830 wide plus dx 20 at 16/9
            // gives 850 by 478.
            if (dx != 0) {
                expectedHeight = (int)(expectedWidth / playInfo.aspectRatio);
            } else {
                expectedWidth = (int)(expectedHeight * playInfo.aspectRatio);
            }

            // The new size is accepted only if it fits the screen width and either grows or stays
            // at least the screen width divided by 2.2; on a 1080 pixel screen a shrink stops at
            // 491.
            if (expectedWidth <= screenWidth
                    && (expectedWidth >= layoutParams.width || (expectedWidth < layoutParams.width && expectedWidth >= screenWidth / 2.2f))) {
                layoutParams.width = expectedWidth;
                layoutParams.height = expectedHeight;

                try {
                    // Set before the update so the layout pass that follows resizes the buttons
                    // for the new size.
                    windowState = STATE_RESIZING;
                    if (sWindowManager == null) {
                        sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                    }
                    sWindowManager.updateViewLayout(rootView, layoutParams);
                } catch (Exception e) {
                }
                rootView.requestLayout();
            }
        }
    }

    /**
     * 显示视频窗口。
     * <p/>
     * 如果未曾实例化视频窗口对象，该方法将为你实例化该视频播放窗口并加入到WindowManager中显示出来。
     * 如果已经实例化，该方法将不会再实例化另一个窗口对象，而是在现有窗口中播放新的视频。
     * @param playInfo 视频信息封装类
     */
    public static void show(VideoPlayInfo playInfo) {
        if (sInstance == null) {
            sInstance = new FloatVideoWindow(playInfo);
            if (sWindowManager == null) {
                sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
            }
            sWindowManager.addView(sInstance.rootView, sInstance.layoutParams);
        } else {
            // Reuses the window at its current width: only the height difference is passed to
            // resizeWindow, which then derives width from height, so rounding may change the width
            // slightly; 830 wide from 16/9 to 4/3 gives height 622, delta 156, width 829.
            FloatVideoWindow window = sInstance;
            window.pauseMask.setVisibility(View.INVISIBLE);
            window.playInfo = playInfo;

            int expectedHeight = (int)(window.layoutParams.width / window.playInfo.aspectRatio);
            int heightDelta = expectedHeight - window.layoutParams.height;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (sWindowManager == null) {
                sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
            }
            sWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
            window.resizeWindow(0, heightDelta, displayMetrics.widthPixels);
            window.player.playVideoInfo(window.playInfo);
        }

        // Both paths end visible, which is what isShowing checks.
        sInstance.rootView.setVisibility(View.VISIBLE);
    }


    public static boolean isShowing() {
        return (sInstance != null && sInstance.rootView.getVisibility() == View.VISIBLE);
    }

    /**
     * Callers pass 1 for close, 2 for the list button and 3 for the return button; receivers get
     * both the play info and this type. Clearing sInstance makes the next show build a new window.
     */
    private static void dismiss(int dismissType) {
        if (sInstance != null) {
            if (sWindowManager == null) {
                sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
            }
            sWindowManager.removeView(sInstance.rootView);
            FloatVideoWindow window = sInstance;
            Intent intent = new Intent("local.FLOAT_VIDEO_DISMISS_ACTION");
            intent.putExtra("playInfo", window.playInfo);
            intent.putExtra("dismissType", dismissType);
            LocalBroadcastManager.getInstance(window.context).sendBroadcast(intent);
            sInstance = null;
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Picks the screen width for the given orientation from the display metrics, shrinks the
     * window if it is now too wide, and moves it back inside the screen.
     */
    @Override
    public void onOrientationChange(int orientation) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (sWindowManager == null) {
            sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        }
        sWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The longer display side is used for landscape and the shorter for portrait, whichever
        // way the metrics currently report them; height is then the other side.
        int width = orientation == Configuration.ORIENTATION_LANDSCAPE ? (displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels
                : displayMetrics.heightPixels) : (displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels);
        int height = width == displayMetrics.widthPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;

        boolean notifyUpdate = false;
        if (layoutParams.width > width) {
            // Shrinks to exactly the screen width; this passes resizeWindow's size check because
            // the result fits and is above width divided by 2.2.
            resizeWindow(width - layoutParams.width, 0, width);
        }
        // Clamps x and y so the right and bottom edges stay on the new screen.
        if (layoutParams.x > width - layoutParams.width) {
            layoutParams.x = width - layoutParams.width;
            notifyUpdate = true;
        }
        if (layoutParams.y > height - layoutParams.height) {
            layoutParams.y = height - layoutParams.height;
            notifyUpdate = true;
        }

        if (notifyUpdate) {
            try {
                // ADJUSTED keeps the global-layout listener from redoing the buttons for a plain
                // move.
                windowState = STATE_ADJUSTED;
                if (sWindowManager == null) {
                    sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                }
                sWindowManager.updateViewLayout(rootView, layoutParams);
            } catch (Exception e) {
            }
        }
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    @Override
    public void onClick(View v) {
        // The analytics event id depends on isListNoticeOn; each branch below logs one label under
        // it.
        String umSource = GuideMasterApp.getInstance().isListNoticeOn() ? "videodetail_intwplayer" : "videodetail_outwplayer";
        switch (v.getId()) {
            case R.id.cool_play:
                // Tapping the video pauses only when it is playing, and shows the mask with the
                // resume button.
                if (player.getVideoView().isPlaying()) {
                    player.getVideoView().pause();
                    pauseMask.setVisibility(View.VISIBLE);
                    MobclickAgent.onEvent(context, umSource, "stop");
                }
                break;
            case R.id.resume_btn:
                pauseMask.setVisibility(View.INVISIBLE);
                if (!player.getVideoView().isPlaying()) {
                    player.getVideoView().start();
                    MobclickAgent.onEvent(context, umSource, "play");
                }
                break;
            case R.id.list_btn:
                if (FloatVideoWindow.sListMode == 0) {
                    // 进入首页的第二个标签页
                    Intent intent = new Intent(context, IndexPage.class);
                    intent.putExtra("index_tab_idx", 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);
                    dismiss(2);
                } else {
                    // 进入该游戏的视频列表页面
                    Intent intent = new Intent(context, VideoListPage.class);
                    intent.putExtra("gameId", gameId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);
                    dismiss(2);
                }
                MobclickAgent.onEvent(context, umSource, "list");
                break;
            case R.id.normal_btn:
                // Dismisses first, then opens the detail page unless the app reports
                // VideoDetailPage as its main class.
                dismiss(3);
                if (!VideoDetailPage.class.equals(GuideMasterApp.getInstance().getMainClass())) {
                    PageNavigator.openVideoDetail(context,
                            Long.valueOf(playInfo.videoId), playInfo.title,
                            playInfo.videoUri, gameId, source);
                }
                MobclickAgent.onEvent(context, umSource, "back");
                break;
            case R.id.close_btn:
                dismiss(1);
                MobclickAgent.onEvent(context, umSource, "close");
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                lastTouchX = downRawX;
                lastTouchY = downRawY;
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // Deltas are measured from the previous move event, so each move applies only its
                // own step.
                int dx = (int)(rawX - lastTouchX);
                int dy = (int)(rawY - lastTouchY);
                // Measured from the press point in either axis and reassigned on every move, so
                // moving back within 8 pixels counts as a click again.
                dragged = Math.abs(rawX - downRawX) >= 8 || Math.abs(rawY - downRawY) >= 8;
                if (v.getId() == R.id.zoom_btn) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    if (sWindowManager == null) {
                        sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                    }
                    sWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    resizeWindow(dx, dy, displayMetrics.widthPixels);
                } else {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    if (sWindowManager == null) {
                        sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                    }
                    sWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    int expectedX = layoutParams.x + dx;
                    int expectedY = layoutParams.y + dy;
                    boolean updateWindow = false;
                    // Each axis moves only if the whole window stays on screen; a step that would
                    // push an edge off the screen is dropped for that axis.
                    if (dx != 0 && expectedX >= 0 && expectedX + rootView.getWidth() <= displayMetrics.widthPixels) {
                        updateWindow = true;
                        layoutParams.x = expectedX;
                    }
                    if (dy != 0 && expectedY >= 0 && expectedY + rootView.getHeight() <= displayMetrics.heightPixels){
                        updateWindow = true;
                        layoutParams.y = expectedY;
                    }
                    if (updateWindow) {
                        try {
                            if (sWindowManager == null) {
                                sWindowManager = (WindowManager)GuideMasterApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                            }
                            sWindowManager.updateViewLayout(rootView, layoutParams);
                        } catch (Exception e) {
                        }
                    }
                }
                // Updated even when the step was dropped, so a rejected movement does not build up
                // into the next delta.
                lastTouchX = rawX;
                lastTouchY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    onClick(v);
                }
                dragged = false;
                break;
        }

        // Returning false lets the event carry on to the view's own handling.
        return false;
    }
}
