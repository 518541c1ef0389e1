/*
 * Shows one video: a player and a content browser above a bottom bar, plus a comment browser and
 * four bottom input sections, switched by two ViewFlippers. onCreate reads the game, video and
 * source extras from the intent and builds the player, the popups, the share dialog and the
 * sections, then registers for the local comment-success broadcast. Bridge callbacks such as
 * voteComment and notifyResult choose the bottom section and set replyState. handleMessage later
 * reads replyState to send a posted comment back through either the reply section or the comment
 * section. handleBack and the comment button move both flippers between child 0 and child 1.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.media.ControlPanel;
import com.velnebex.guidemaster.media.CoolPlayer;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.page.dialog.ShareDialog;
import com.velnebex.guidemaster.page.section.BottomFunctionSection;
import com.velnebex.guidemaster.page.section.CommentActions;
import com.velnebex.guidemaster.page.section.CommentSection;
import com.velnebex.guidemaster.page.section.InputSection;
import com.velnebex.guidemaster.page.section.ReplyOtherSection;
import com.velnebex.guidemaster.page.section.ReviseSection;
import com.velnebex.guidemaster.ui.widget.LeftRadioButton;
import com.velnebex.guidemaster.ui.widget.MixedButton;
import com.velnebex.guidemaster.util.AppInfo;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.util.TextUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.HashMap;

/**
 * 视频详情界面。
 *
 */
public class VideoDetailPage extends BaseActivity implements BridgeListenerRegistry, CommentActions {
    // 0. 从本地导入的参数；
    /**
     * 游戏ID.
     */
    private int gameId;

    /**
     * 游戏名称。
     */
    private String gameName;

    // 1. 用于初始化的类变量；
    /**
     * 视频主键。
     */
    private long videoId;

    // 文章类型：视频。
    private final int issueTypeVideo = 6;

    /**
     * 主翻页界面。
     */
    ViewFlipper mainFlipper;

    /**
     * 底部翻页界面。
     */
    ViewFlipper bottomFlipper;

    /**
     * 浏览器控件。
     */
    private BrowserLayer contentBrowser;

    /**
     * 评论浏览器控件。
     */
    private BrowserLayer commentBrowser;

    // 1. View 元素；
    /**
     * 视频区域。
     */
    private CoolPlayer player;

    /**
     * 播放器高度。
     */
    private int playerHeight;

    /**
     * 评论发布按钮。
     */
    MixedButton commentButton;

    /**
     * 收藏/分享/字号 按钮。
     */
    MixedButton popupButton;

    // 2. View 模块；
    /**
     * 底部的功能区域。
     */
    private BottomFunctionSection bottomSection;

    /**
     * 底部的评论区域。
     */
    private CommentSection commentSection;

    // 3. View 元素；
    /**
     * 分享Popup的内容。
     */
    private View sharePopupView;

    /**
     * 分享Popup。
     */
    private PopupWindow sharePopup;

    // 7. 分享；
    /**
     * 分享弹框。
     */
    private ShareDialog shareDialog;

    // 8. 其它；
    /**
     * 页面内的对话框。
     */
    private AttentionDialog pageDialog;

    /**
     * 应用场景。
     */
    private GuideMasterApp app;

    /**
     * 当前用户。
     */
    private UserPojo user;

    /**
     * 默认视频界面；
     */
    private static final int stateNone = 0;

    /**
     * 回复他人评论状态。
     */
    private static final int stateReply = 1;

    /**
     * 评论/投票状态。
     */
    private static final int stateComment = 2;

    /**
     * 重排版状态。
     */
    private static final int stateRevise = 3;

    /**
     * 回复模式。
     */
    private static final int replyModeReply = 1;

    /**
     * 分享模式。
     */
    private static final int replyModeShare = 2;

    /**
     * 重排版模式。
     */
    private static final int replyModeRevise = 3;

    /**
     * Holds the duration last passed to notifyProgress.
     */
    private long callbackTime;

    /**
     * Holds stateReply after voteComment, stateComment after notifyResult, and -1 once a reply has
     * been sent or the reply listener fires; handleMessage routes a posted comment to replySection
     * only while it equals stateReply.
     */
    int replyState;
    /**
     * Set by setCommentCount and raised by one on each matching comment-success broadcast, so a
     * count of 5 becomes 6 and the button shows 6 followed by the comment tab label.
     */
    private int commentCount;
    private String videoTitle;
    /**
     * Set to replyModeShare when the share entry of the popup is clicked.
     */
    private int shareMode;
    /**
     * Social service the share dialog is built with; created in initShareDialog.
     */
    private UMSocialService socialService;

    /**
     * 回复他人的评论区域。
     */
    private ReplyOtherSection replySection;

    /**
     * 重排版子模块。
     */
    private ReviseSection reviseSection;

    /**
     * 收藏/分享/字号
     */
    private LeftRadioButton collectRadio, shareRadio, fontRadio;

    /**
     * 字号框
     */
    private View fontView;

    /**
     * Size-choice popup, opened from the font entry of the share popup and toggled again by each
     * of the three size labels.
     */
    private PopupWindow fontPopup;
    private final int fontSizeSmall = 1, fontSizeMiddle = 2;
    private TextView smallText, middleText, largeText;

    /**
     * 初始化分享框。
     *
     */
    private void initShareDialog() {
        // The app version code is put into the intent extras before the dialog is built. This
        // method runs once in onCreate and again from showShareDialog only if shareDialog is still
        // null.
        getIntent().putExtra("vc", AppInfo.getVersionCode());

        // 初始化分享框；
        socialService = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
        // The dialog takes the title known at this moment; showShareDialog sets the title again
        // before every show, so a later title change still reaches it.
        shareDialog = new ShareDialog(this, socialService, videoTitle, GuideMasterApp.getInstance().getResources().getString(R.string.open_share_common_desp),
                UriBuilder.buildUri(this, "share-video-detail"));

        shareDialog.setShareTarget(gameId, videoTitle);
    }

    private void setFontSize(int size) {
        // The chosen size is kept as the "fontSize" intent extra, then pushed to the page only if
        // a bridge callback has been stored in jsCallback through removeListener.
        getIntent().putExtra("fontSize", size);

        if (jsCallback != null) {
            jsCallback.callback(size);
        }
    }

    /**
     * 显示分享框。
     *
     */
    private void showShareDialog() {
        // 1. 事件统计：文章详情，点击分享；
        HashMap<String, String> map = new HashMap<String, String>();
        // Records an analytics event of type "open" each time the share dialog is requested,
        // before any null check or show.
        map.put("type", "open");
        MobclickAgent.onEvent(VideoDetailPage.this, "guidedetail_share", map);

        // 2. 隐藏键盘，并弹出分享框；
        KeyboardUtil.hideKeyboard(VideoDetailPage.this);

        // 3. 初始化分享框；
        if (shareDialog == null) {
            // Built lazily here when it does not exist yet.
            initShareDialog();
        }

        shareDialog.setShareTitle(videoTitle);

        // Showing a dialog on a finishing activity would fail with a bad window token, so the show
        // is skipped then.
        if (!isFinishing()) {
            shareDialog.show();
        }
    }

    /**
     * 弹出/隐藏 分享界面。
     *
     */
    private void toggleSharePopup() {
        // 弹出/隐藏 分享界面
        if (sharePopup.isShowing()) {
            sharePopup.dismiss();
        } else {
            // The popup drops below popupButton; the same dimension is given for both the x and
            // the y offset.
            sharePopup.showAsDropDown(popupButton, (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset),
                    (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));
        }
    }

    /**
     * 显示“已收藏/收藏”界面。
     *
     * @param isCollected 是否已被收藏。
     */
    private void updateCollectState(boolean isCollected) {
        // Swaps the text, the icon (assigned to the textDrawable field directly) and the colour
        // list between the collected and not-collected looks.
        if (isCollected) {
            collectRadio.setText(R.string.game_have_collect);
            collectRadio.textDrawable = getResources().getDrawable(R.drawable.collect_icon_collected_selector);
            collectRadio.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_blue_selector));
        } else {
            collectRadio.setText(R.string.game_collect);
            collectRadio.textDrawable = getResources().getDrawable(R.drawable.collect_icon_selector);
            collectRadio.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_selector));
        }
    }

    private void handleBack() {
        // The bottom bar is reset to 56 dp first. If the content view (child 0) is showing, the
        // page closes. Otherwise both flippers return to child 0, and the two title buttons that
        // the comment view hid are shown again.
        bottomFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(VideoDetailPage.this, 56.0F)));
        if (mainFlipper.getDisplayedChild() == 0) {
            finish();
        } else {
            popupButton.setVisibility(View.VISIBLE);
            commentButton.setVisibility(View.VISIBLE);
            mainFlipper.setDisplayedChild(0);
            bottomFlipper.setDisplayedChild(0);
            KeyboardUtil.hideKeyboard(VideoDetailPage.this);
        }
    }

    // ===========================================================================

    /*
     * 动作回调；
     */

    @Override
    public final void postComment(int issueType, long topicId, long floorId, long replyId, int authorId, String authorName, JsCallback callback) {
    }

    /**
     * Empty here; only some of the CommentActions calls change this page.
     */
    @Override
    public final void postReply(long topicId, long floorId, long replyId, int authorId, String authorName, JsCallback callback) {
    }

    @Override
    public final void loadComments(String content, long topicId, long floorId, JsCallback callback) {
    }

    @Override
    public final void removeListener(JsCallback callback) {
        // The given callback is stored as jsCallback, which setFontSize later calls with the
        // chosen size.
        jsCallback = callback;
    }

    /**
     * Does nothing on this page.
     */
    @Override
    public final void addListener(JsCallback callback) {
    }

    @Override
    public final void voteComment(long floorId, int authorId, String authorName, JsCallback callback) {
        // Shows the reply section (bottom child 2) primed with the floor and author, and sets
        // stateReply so the next successful post is returned through replySection.
        bottomFlipper.setDisplayedChild(2);
        replySection.setReplyReposeMode(floorId, authorId, authorName, callback);
        replyState = stateReply;
    }

    @Override
    public final void notifyResult(int favVal, long topicId, long floorId, JsCallback callback) {
        // Shows the revise section (bottom child 3) and hands it the result values; replyState
        // becomes stateComment, so a later post goes through commentSection.
        bottomFlipper.setDisplayedChild(3);
        reviseSection.notifyResult(favVal, topicId, floorId, callback);
        replyState = stateComment;
    }

    @Override
    public void setOnCommentSuccessListener(JsCallback msg) {
        // The callback goes to commentSection, whose bridgeHandler handleMessage uses on the
        // non-reply path.
        commentSection.setJsCallBack(msg);
    }

    @Override
    public void setCommentCount(int count) {
        commentCount = count;
        // A zero count shows the bare label; any other count is prefixed, e.g. 3 gives 3 followed
        // by the label.
        if (count == 0) {
            commentButton.setTextBtnText(GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_comment));
        } else {
            commentButton.setTextBtnText(count + GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_comment));
        }
    }

    @Override
    public final void notifyProgress(int progress, long duration) {
        // The duration is stored; a progress of 0 shows the not-collected look and any other
        // value, e.g. 1, shows the collected look.
        callbackTime = duration;
        if (progress == 0) {
            updateCollectState(false);
        } else {
            updateCollectState(true);
        }
    }

    /**
     * JS回调对象；
     */
    private JsCallback jsCallback;

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);

        // Only comments on this same video count: the issue type must be the video type and the id
        // must match videoId. A missing issueType extra defaults to -1, which never equals the
        // video type.
        if (intent.getAction().equals("local.COMMENT_SUCCESS_ACTION")) {
            final int issueType = intent.getIntExtra("issueType", -1);
            final long issueId = intent.getLongExtra("issueId", -1);

            if (issueType == issueTypeVideo && issueId == videoId) {
                // The pre-increment updates commentCount before the label is built.
                commentButton.setTextBtnText(++commentCount + GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_comment));
            }
        }
    }

    // 14. 覆写的其它方法；
    @Override
    protected void onDestroy() {
        // 1. 释放资源；
        super.onDestroy();

        // 2. 隐藏弹出框；
        if (pageDialog != null) {
            // Open dialogs are dismissed when the activity is destroyed.
            pageDialog.dismiss();
        }

        if (shareDialog != null) {
            shareDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 0. 变量初始化；
        gameId = null == getIntent().getSerializableExtra("gameId") ? -1 : ((Integer) getIntent().getSerializableExtra("gameId")).intValue();
        // The title is read before initShareDialog runs later in onCreate, which uses it.
        videoTitle = getIntent().getStringExtra("videoTitle");
        gameName = getIntent().getStringExtra("gameName");
        // An empty or missing game name falls back to the video tab name, which the player also
        // receives.
        if (TextUtils.isEmpty(gameName))
            gameName = GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_video);

        // 1. 设置界面元素；
        // 1.1 Browser控件；
        commentBrowser = new BrowserLayer(this, "video-comment", handler);

        // 1.2 可切换的界面；
        LinearLayout baseLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main_video_detail, null);
        // This is the same view that is stored in contentBrowser below; it is set to be rebuilt on
        // refresh.
        BrowserLayer contentBrowser1 = (BrowserLayer)baseLayout.findViewById(R.id.content_browser);
        contentBrowser1.setIsRebuildWhenRefresh(true);

        // Child 0 is the content layout with the player and child 1 is the comment browser.
        // handleBack, the comment button and onConfigurationChanged all depend on these indices.
        mainFlipper = new ViewFlipper(this);
        mainFlipper.addView(baseLayout, 0);
        mainFlipper.addView(commentBrowser, 1);
        mainFlipper.setDisplayedChild(0);
        mainFlipper.setLongClickable(true);

        // The page title is always the video tab name, whatever gameName holds.
        initPageWithView(GuideMasterApp.getInstance().getResources().getString(R.string.index_tab_name_video), mainFlipper, R.drawable.go_back_selector,
                R.drawable.button_function_selector, R.string.notice_tab_comment);

        contentBrowser = (BrowserLayer) baseLayout.findViewById(R.id.content_browser);

        // 1.3 视频Player控件；
        player = (CoolPlayer) baseLayout.findViewById(R.id.cool_play);

        ControlPanel controls = (ControlPanel) player.getControls();
        // A missing "from" extra defaults to 0.
        controls.setFrom(null == getIntent().getSerializableExtra("from") ? 0 : ((Integer) getIntent().getSerializableExtra("from")).intValue());
        player.setGameId(gameId);
        player.setGameName(gameName);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) player.getLayoutParams();
        // The player is attached with its layout weight truncated to an int.
        player.attachActivity(this, (int) params.weight);

        // 1.4 视频的基本属性；
        videoId = null == getIntent().getSerializableExtra("videoId") ? 0L : ((Long) getIntent().getSerializableExtra("videoId")).longValue();
        // The video id is copied into the intent as "newsId".
        getIntent().putExtra("newsId", videoId);
        Uri raw_video_uri = getIntent().getParcelableExtra("video_uri");
        // A parcelable "video_uri" either plays at once or is only prepared, depending on
        // "playNow". Without it, the string "video_src" is applied instead.
        if (raw_video_uri != null) {
            boolean playImmediately;
            playImmediately = getIntent().getBooleanExtra("playNow", false);
            if (playImmediately) {
                player.playVideoUri(videoId, videoTitle, raw_video_uri);
            } else {
                player.prepareVideoUri(videoId, videoTitle, raw_video_uri);
            }
        } else {
            String videoUrl = getIntent().getStringExtra("video_src");
            player.applyVideoUrl(videoId, videoTitle, videoUrl);
        }
        // 键盘弹出时保持播放器高度不变；
        getPage().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // A gap of more than 100 px between the root height and the page height is treated
                // as the keyboard being open. While it is open, the player is pinned to the height
                // measured while it was closed. Example: root 1920, page 1100 gives a gap of 820,
                // so the player keeps its earlier height.
                int heightDiff = getPage().getRootView().getHeight() - getPage().getHeight();
                if (heightDiff > 100) {
                    if (playerHeight != player.getHeight()) {
                        player.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight));
                    }

                } else {
                    // While the keyboard is closed, the player's current height is recorded for
                    // use when it next opens.
                    playerHeight = player.getHeight();
                }
            }
        });

        // 2. 初始化分享框；
        initShareDialog();

        // 4. 实例化发布按钮及相关属性
        commentButton = (MixedButton) findViewById(R.id.third_mixed_btn);
        commentButton.setTextBtnRes(R.drawable.title_text_color_blue_selector, R.drawable.comment_bg_selector);
        // 10 dp is used for the right padding and for the top and bottom margins; the left padding
        // is half of it, 5 dp.
        int paddingX = DisplayUtil.dpToPx(VideoDetailPage.this, 10.0F);
        commentButton.textButton.setPadding(paddingX / 2, 0, paddingX, 0);
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) commentButton.getLayoutParams();
        int topBottomPadding = DisplayUtil.dpToPx(VideoDetailPage.this, 10.0F);
        llp.topMargin = topBottomPadding;
        llp.bottomMargin = topBottomPadding;
        commentButton.setLayoutParams(llp);
        // This button anchors both the share popup and the font popup.
        popupButton = (MixedButton) findViewById(R.id.second_mixed_btn);

        // 5. 实例化分享Popup；
        sharePopupView = getLayoutInflater().inflate(R.layout.popupwindow_post_topic, null, true);
        collectRadio = (LeftRadioButton) sharePopupView.findViewById(R.id.collect_radio);
        shareRadio = (LeftRadioButton) sharePopupView.findViewById(R.id.share_radio);
        // The sort, border and collect entries are hidden, so only the share and font entries stay
        // visible and clickable.
        sharePopupView.findViewById(R.id.sort_floor_radio).setVisibility(View.GONE);
        sharePopupView.findViewById(R.id.last_border).setVisibility(View.GONE);
        fontRadio = (LeftRadioButton)sharePopupView.findViewById(R.id.font_radio);

        sharePopupView.findViewById(R.id.collect_border).setVisibility(View.GONE);
        collectRadio.setVisibility(View.GONE);
        shareRadio.setOnClickListener(this);
        fontRadio.setOnClickListener(this);

        // The popup is focusable. Its empty BitmapDrawable background together with outside
        // touchability lets a touch outside the popup dismiss it.
        sharePopup = new PopupWindow(sharePopupView, (int) getResources().getDimension(R.dimen.popup_question_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        sharePopup.setBackgroundDrawable(new BitmapDrawable());
        sharePopup.setOutsideTouchable(true);
        sharePopup.setAnimationStyle(R.style.PopupAnimationRight);

        fontView = getLayoutInflater().inflate(R.layout.popupwindow_font, null, true);
        smallText = (TextView)fontView.findViewById(R.id.small_text);
        middleText = (TextView)fontView.findViewById(R.id.middle_text);
        largeText = (TextView)fontView.findViewById(R.id.large_text);
        smallText.setOnClickListener(this);
        middleText.setOnClickListener(this);
        largeText.setOnClickListener(this);
        // The font popup is focusable and has a fixed width and height from dimensions, unlike the
        // share popup, whose height wraps its content.
        fontPopup = new PopupWindow(fontView, (int) getResources().getDimension(R.dimen.font_popup_width), (int)getResources().getDimension(R.dimen.font_popup_height), true);
        fontPopup.setBackgroundDrawable(new BitmapDrawable());
        fontPopup.setOutsideTouchable(true);
        fontPopup.setAnimationStyle(R.style.PopupAnimationRight);

        // 8.2 实例化底部的区域；
        ViewGroup contentGroup = getBottomContent();
        bottomSection = new BottomFunctionSection(VideoDetailPage.this, contentGroup, issueTypeVideo, 4, videoId, gameId);

        // 评论界面的初始化；
        commentSection = new CommentSection(VideoDetailPage.this, contentGroup, issueTypeVideo, videoId, gameId, handler);
        // Image posting is turned off here and again each time refreshRunnable runs.
        commentSection.setIsShowImageBtn(false);

        // 回复他人的区域；
        replySection = new ReplyOtherSection(VideoDetailPage.this, contentGroup, issueTypeVideo, videoId, gameId, handler);
        // When the reply section reports an edit through this listener, the reply state is
        // dropped. The view then moves to the comment browser and comment input, just as the
        // comment button does.
        replySection.setOnDeleteReplyContentListener(new InputSection.TextEditListener() {

                    @Override
                    public void onTextEdited(Editable newText) {
                        replyState = -1;
                        // The thread only posts to handler, so refreshRunnable itself runs on
                        // the UI thread.
                        new Thread() {
                            @Override
                            public void run() {
                                handler.post(refreshRunnable);
                            }
                        }.start();
                        // The none_slide animation is used for the switch.
                        bottomFlipper.setInAnimation(getApplicationContext(), R.anim.none_slide);
                        bottomFlipper.setOutAnimation(getApplicationContext(), R.anim.none_slide);
                        mainFlipper.setDisplayedChild(1);
                        popupButton.setVisibility(View.GONE);
                        commentButton.setVisibility(View.GONE);
                        bottomFlipper.setDisplayedChild(1);
                        bottomFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                DisplayUtil.dpToPx(VideoDetailPage.this, 56.0F)));
                        // These WRAP_CONTENT params replace the 56 dp ones set just before, so the
                        // bar sizes to the comment input.
                        bottomFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                });

        // 重排版界面；
        reviseSection = new ReviseSection(VideoDetailPage.this, contentGroup, contentBrowser);

        // Bottom children are 0 function bar, 1 comment input, 2 reply input and 3 revise section.
        // The listener above only touches bottomFlipper when it runs later, after this assignment.
        bottomFlipper = new ViewFlipper(this);
        bottomFlipper.addView(bottomSection.getContentView(), 0);
        bottomFlipper.addView(commentSection.getContentView(), 1);
        bottomFlipper.addView(replySection.getContentView(), 2);
        bottomFlipper.addView(reviseSection.getContentView(), 3);
        bottomFlipper.setDisplayedChild(0);
        setBottomContentView(bottomFlipper);
        // Only the content browser takes part in pull-to-refresh.
        setPullRefreshViews(new View[] { contentBrowser });
        // Registering this action is what lets handleBroadcast see the comment-success intents.
        registerUiReceiver("local.COMMENT_SUCCESS_ACTION");

    }


    @Override
    public boolean handleMessage(Message msg) {
        // Codes 301 and 312 take the success path and 302 the failure path. Any code, these
        // included, is also passed to super at the end.
        switch (msg.what) {
            case 301:
            case 312:
                // replyState is cleared before the reply is handled, so a later post goes to the
                // comment section unless voteComment runs again.
                if (replyState == stateReply) {
                    replyState = -1;
                    CommentRequest request = (CommentRequest) msg.obj;
                    if (null != request) {
                        app = GuideMasterApp.getInstance();
                        if (app.isLoggedIn()) {
                            // The user field is refreshed from the app only while logged in;
                            // otherwise the user it held before is used.
                            user = new UserPojo();
                            app.getCurrentUser().copyTo(user);
                        }
                        // Newlines become a literal backslash-n before XML escaping, e.g. "a"
                        // newline "b" becomes a\nb, so the page callback gets the text with no raw
                        // line break.
                        request.content = request.content.replace("\n", "\\n");
                        replySection.bridgeHandler.callback(
                                           TextUtil.escapeXml(request.content), user.uid,
                                           TextUtil.escapeXml(user.nickName), user.headIcon, String.valueOf(request.commentId), user.gender);
                    }
                } else {
                    // The comment section is called only once a bridge handler has been set on it,
                    // e.g. through setOnCommentSuccessListener.
                    if (commentSection.bridgeHandler != null) {
                        CommentRequest request = (CommentRequest) msg.obj;
                        if (null != request) {
                            app = GuideMasterApp.getInstance();
                            if (app.isLoggedIn()) {
                                user = new UserPojo();
                                app.getCurrentUser().copyTo(user);
                            }
                            request.content = request.content.replace("\n", "\\n");
                            commentSection.bridgeHandler.callback(
                                               TextUtil.escapeXml(request.content), user.uid,
                                               TextUtil.escapeXml(user.nickName), user.headIcon, String.valueOf(request.commentId), user.gender);
                        }
                    }
                }
                bottomFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this,
                        56.0F)));
                // 收起键盘
                KeyboardUtil.hideKeyboard(VideoDetailPage.this);

                // 刷新界面；
                new Thread() {
                    @Override
                    public void run() {
                        // The thread only posts to handler, so refreshRunnable runs on the
                        // handler's thread and clears the inputs after this message is handled.
                        handler.post(refreshRunnable);
                    }
                }.start();

                Toast.makeText(this, getString(R.string.game_commit_success), Toast.LENGTH_SHORT).show();
                // The bar first gets 56 dp above, and ends as WRAP_CONTENT here.
                bottomFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Both browsers are reloaded so the new comment shows in the comment list and on
                // the content page.
                commentBrowser.refreshPage();
                contentBrowser.refreshPage();
                break;
            case 302:
                String errorMsg = getString(R.string.game_commit_fail);
                // When the payload is a StatusException, its message replaces the generic failure
                // text.
                if (msg.obj instanceof StatusException) {
                    errorMsg = ((StatusException) msg.obj).getMessage();
                }
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return super.handleMessage(msg);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.first_mixed_btn: // 返回键
                handleBack();
                break;
            case R.id.second_mixed_btn: // 菜单键
                // The keyboard is hidden first. The popup toggle is posted 300 ms later, so the
                // popup is anchored after the layout change the hide may cause.
                KeyboardUtil.hideKeyboard(VideoDetailPage.this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleSharePopup();
                    }
                }, 300);
                break;
            case R.id.font_radio: // 字号
                // The font entry toggles the font popup and then toggles the share popup, which is
                // showing at that point, so it closes.
                if (fontPopup.isShowing()) {
                    fontPopup.dismiss();
                } else {
                    fontPopup.showAsDropDown(popupButton, 0, 0);
                }
                toggleSharePopup();
                break;
            case R.id.share_radio: // 分享
                showShareDialog();
                // The dialog is shown first; the share popup is then toggled closed.
                shareMode = replyModeShare;
                toggleSharePopup();
                break;
            case R.id.third_mixed_btn: // 评论按钮
                // This only acts when the comment browser is not already shown. It then switches
                // both flippers without animation, hides the title buttons, pauses a playing video
                // and updates the play control to match, and reloads the comment browser.
                if (mainFlipper.getDisplayedChild() != 1) {
                    new Thread() {
                        @Override
                        public void run() {
                            handler.post(refreshRunnable);
                        }
                    }.start();
                    mainFlipper.setInAnimation(getApplicationContext(), R.anim.none_slide);
                    mainFlipper.setOutAnimation(getApplicationContext(), R.anim.none_slide);
                    bottomFlipper.setInAnimation(getApplicationContext(), R.anim.none_slide);
                    bottomFlipper.setOutAnimation(getApplicationContext(), R.anim.none_slide);
                    mainFlipper.setDisplayedChild(1);
                    popupButton.setVisibility(View.GONE);
                    commentButton.setVisibility(View.GONE);
                    bottomFlipper.setDisplayedChild(1);
                    if(player.getVideoView().isPlaying()){
                        player.getVideoView().pause();
                        ((ControlPanel) player.getControls()).updatePausePlay();
                    }
                    commentBrowser.reloadWithMessage();
                    bottomFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this,
                            56.0F)));
                    bottomFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                break;
            // Each size label toggles the font popup, logs an analytics event ("a", "b" or "c"),
            // and sets the size to 10, 11 or 12 respectively.
            case R.id.small_text:
                if (fontPopup.isShowing()) {
                    fontPopup.dismiss();
                } else {
                    fontPopup.showAsDropDown(popupButton, 0, 0);
                }
                MobclickAgent.onEvent(this, "topic_letter", "a");
                setFontSize(10);
                break;
            case R.id.middle_text:
                if (fontPopup.isShowing()) {
                    fontPopup.dismiss();
                } else {
                    fontPopup.showAsDropDown(popupButton, 0, 0);
                }
                MobclickAgent.onEvent(this, "topic_letter", "b");
                setFontSize(11);
                break;
            case R.id.large_text:
                if (fontPopup.isShowing()) {
                    fontPopup.dismiss();
                } else {
                    fontPopup.showAsDropDown(popupButton, 0, 0);
                }
                MobclickAgent.onEvent(this, "topic_letter", "c");
                setFontSize(12);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Landscape shows the loading view unless the comment browser is displayed; portrait hides
        // it. Any change of configuration also closes both popups and the share dialog.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mainFlipper.getDisplayedChild() != 1) {
                showLoadingView();
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            hideLoadingView();
        }
        if (sharePopup != null && sharePopup.isShowing()) {
            sharePopup.dismiss();
        }
        if (fontPopup != null && fontPopup.isShowing()) {
            fontPopup.dismiss();
        }
        if (shareDialog != null && shareDialog.isShowing()) {
            // 收起分享框；
            shareDialog.dismiss();
        }
    }

    @Override
    public void setBottomVoteInfo(int vote, int feeling, int praise) {
        // Vote, feeling and praise counts are passed straight to the bottom function bar.
        bottomSection.setBottomVoteInfo(vote, feeling, praise);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu are always consumed and return true. Menu opens the share dialog only
        // while popupButton is visible, which is not the case in the comment view. Other keys go
        // to the player first, then to super; false is returned only if neither handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (popupButton.getVisibility() == View.VISIBLE) {
                showShareDialog();
            }
        } else if (player.handleBackPressed(keyCode) || super.onKeyDown(keyCode, event)) {
        } else {
            return false;
        }
        return true;
    }

    /**
     * Turns image posting off again and rebinds the comment section's listeners, then clears the
     * reply input; each section is checked for null first.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (commentSection != null) {
                commentSection.setIsShowImageBtn(false);
                commentSection.bindListeners();
            }
            if (replySection != null) {
                replySection.clearInput();
            }
        }
    };

}
