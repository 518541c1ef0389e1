/*
 * Shows one guide article in an activity where a flipper of two browser layers (article and
 * comment thread) sits above a second flipper of four bottom panels: function bar, comment input,
 * reply input and revise input. Web-page callbacks through the bridge interfaces pick which bottom
 * panel is shown and set pendingMode, which handleMessage later reads to decide whether a posted
 * comment goes back to the reply panel or the comment panel. A popup menu holds collect, share and
 * font actions. Collect state lives in collectId, is changed by network callbacks and reaches the
 * UI only through handler message codes.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.CollectRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.CollectIssueRequest;
import com.velnebex.guidemaster.io.remote.promise.request.RemoveCollectRequest;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.page.dialog.ShareDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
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
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;

/**
 * The two browser layers send their messages to the shared handler, so comment, collect and
 * uncollect results all pass through handleMessage on the handler's thread.
 */
public class GuideDetailPage extends BaseActivity implements BridgeListenerRegistry, CommentActions {

    // 顶部
    ViewFlipper browserFlipper;
    /**
     * Child 0 of browserFlipper; share() always reads this layer, whichever child is displayed.
     */
    private BrowserLayer newsBrowser;
    /**
     * Child 1 of browserFlipper, shown while the comment view is open.
     */
    private BrowserLayer commentBrowser;

    MixedButton commentButton;
    /**
     * Anchor for both popups; closeCommentView and the comment view toggle its visibility, and
     * onKeyDown uses that visibility to tell whether the article view is showing.
     */
    MixedButton secondButton;

    // 二级菜单
    private View topicMenuView;
    private LeftRadioButton collectRadio;
    private LeftRadioButton shareRadio;
    private PopupWindow topicPopup;
    private LeftRadioButton fontRadio;

    // 面板组成部分
    private View fontView;
    private TextView smallTextView;
    private TextView middleTextView;
    private TextView largeTextView;
    private PopupWindow fontPopup;


    private UserPojo user;
    private GuideMasterApp app;
    /**
     * Read from the "newsId" extra; 0 when the extra is absent. Used as the issue id for
     * collecting and to match comment-success broadcasts.
     */
    private long newsId;
    private int gameId;
    private String gameName;

    // 其他
    private JsCallback jsCallback;
    private UMSocialService socialService;
    private ShareDialog shareDialog;
    AttentionDialog confirmDialog;
    /**
     * Records the last menu action taken: 1 for collect, 2 for share.
     */
    private int lastAction;
    /**
     * Kept in step with the comment button label; handleBroadcast increments it before building
     * the new label.
     */
    private int commentCount;
    /**
     * Taken from the "selectType" extra; the value 2 makes onCreate open straight onto the comment
     * view.
     */
    private int selectType;

    /**
     * Builds the share dialog around the "com.umeng.share" social service, with gameName as its
     * title and the "share-news-detail" URI as its link. Called from onCreate and again lazily
     * from share() when the dialog is null. It also writes the app version code into the launching
     * intent.
     */
    private void initShare() {
        getIntent().putExtra("vc", AppInfo.getVersionCode());
        socialService = UMServiceFactory.getUMSocialService("com.umeng.share",
                RequestType.SOCIAL);
        shareDialog = new ShareDialog(this, socialService, gameName, GuideMasterApp.getInstance()
                .getResources()
                .getString(R.string.open_share_common_desp), UriBuilder.buildUri(this,
                "share-news-detail"));
        shareDialog.setShareTarget(gameId, gameName);

    }

    /**
     * Saves the chosen size in the intent under "fontSize" and pushes it to the page callback
     * stored by removeListener. When no callback is stored yet, only the intent copy changes.
     */
    private void setFontSize(int type) {
        getIntent().putExtra("fontSize", type);
        if (jsCallback != null) {
            jsCallback.callback(type);
        }
    }

    /**
     * Opens the topic menu under secondButton, or closes it when it is already showing. Both
     * offsets come from the same dimension resource, popupwindow_question_x_offset. The
     * isFinishing check avoids showing a window while the activity is being torn down.
     */
    private void toggleTopicPopup() {
        if (topicPopup.isShowing()) {
            topicPopup.dismiss();
        } else {

            if (!isFinishing()) {
                topicPopup.showAsDropDown(secondButton,
                        (int)getResources()
                    .getDimension(R.dimen.popupwindow_question_x_offset),
                    (int)getResources()
                    .getDimension(R.dimen.popupwindow_question_x_offset));
            }
        }
    }

    /**
     * Opens or closes the font panel directly under secondButton with no offset. Font clicks call
     * this while the panel is open, so each size choice closes it.
     */
    private void toggleFontPopup() {
        if (fontPopup.isShowing()) {
            fontPopup.dismiss();
        } else {

            if (!isFinishing()) {
                fontPopup.showAsDropDown(secondButton, 0, 0);
            }
        }
    }

    /**
     * Switches the collect menu entry between its collected and uncollected label, icon and
     * colour. The icon is set through the public textDrawable field rather than a setter.
     */
    private void updateCollectState(boolean isCollected) {
        if (isCollected) {
            collectRadio.setText(R.string.game_have_collect);
            collectRadio.textDrawable = getResources().getDrawable(
                    R.drawable.collect_icon_collected_selector);
            collectRadio.setTextColor(getResources().getColorStateList(
                    R.drawable.popup_text_color_blue_selector));
        } else {
            collectRadio.setText(R.string.game_collect);
            collectRadio.textDrawable = getResources().getDrawable(R.drawable.collect_icon_selector);
            collectRadio.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_selector));
        }
    }

    private BottomFunctionSection bottomSection;
    private CommentSection commentSection;
    private ReplyOtherSection replySection;
    private ReviseSection reviseSection;
    /**
     * Bottom panel flipper. Its children are added in onCreate in the order bottom bar, comment,
     * reply, revise, which is the order the index constants below assume.
     */
    ViewFlipper contentFlipper;

    /**
     * indexMain indexes browserFlipper (article layer) and indexAlt indexes contentFlipper (bottom
     * bar). Both are 0, but they refer to different flippers.
     */
    private final int indexMain = 0;
    private final int indexAlt = 0;
    private final int indexComment = 1;
    private final int indexReply = 2;
    private final int indexRevise = 3;

    /**
     * The mode constants reuse the content indexes, so setDisplayedChild(modeComment) shows the
     * comment panel and setDisplayedChild(modeDefault) shows the bottom bar.
     */
    private final int modeComment = indexComment;
    private final int modeReply = indexReply;
    private final int modeDefault = indexAlt;
    private final int modeCommentPage = indexComment;

    /**
     * Collect state. 0 means not collected, a positive value is the server collect id, and -1
     * makes the collect action show an error toast. notifyProgress, the collect callback and the
     * uncollect callback write it.
     */
    long collectId = 0;
    /**
     * -1 means no reply or revise is pending; otherwise it holds one of the pending constants
     * below.
     */
    int pendingMode = -1;

    /**
     * Back action. It first pins the bottom flipper to 56 dp. On the article view it finishes the
     * activity. On the comment view it restores the two top buttons, shows the article and the
     * bottom bar, and hides the keyboard, so the first back press leaves the comments and a second
     * one closes the page.
     */
    private void closeCommentView() {
        contentFlipper.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 56.0F)));
        if (browserFlipper.getDisplayedChild() == indexMain) {

            finish();
        } else {

            secondButton.setVisibility(android.view.View.VISIBLE);
            commentButton.setVisibility(android.view.View.VISIBLE);

            browserFlipper.setDisplayedChild(indexMain);
            contentFlipper.setDisplayedChild(modeDefault);

            KeyboardUtil.hideKeyboard(this);
        }
    }

    private final int pendingReply = 1;
    private final int pendingRevise = 2;
    private final int pendingComment = 3;

    /**
     * Logs a share event with type "open", hides the keyboard and shows the share dialog. The
     * title is the article layer's current URL; when that is empty, gameName is used.
     */
    private void share() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "open");
        MobclickAgent.onEvent(this, "guidedetail_share", map);

        KeyboardUtil.hideKeyboard(this);
        if (shareDialog == null) {
            initShare();
        }

        BrowserLayer currentBrowser = (BrowserLayer) browserFlipper
                .getChildAt(0);
        String title = currentBrowser.getCurrentUrl();
        if (TextUtils.isEmpty(title)) {
            title = gameName;
        }
        shareDialog.setShareTitle(title);

        if (!isFinishing()) {
            shareDialog.show();
        }
    }

    /**
     * Page request to revise an issue: shows the revise panel, hands it the ids and callback, and
     * marks the revise as pending.
     */
    @Override
    public final void notifyResult(int issueType, long parentId, long issueId, JsCallback jsCallback) {

        contentFlipper.setDisplayedChild(indexRevise);
        reviseSection.notifyResult(issueType, parentId, issueId, jsCallback);
        pendingMode = pendingRevise;

    }

    /**
     * Reports whether the article is collected. succ 0 gives the uncollected look and any other
     * value gives the collected look. The given collectId is stored, and it decides what the next
     * collect tap does.
     */
    @Override
    public final void notifyProgress(int succ, long collectId) {
        this.collectId = collectId;

        if (succ == 0) {
            updateCollectState(false);
        } else {
            updateCollectState(true);
        }

    }

    @Override
    public final void postComment(int type, long parentId, long parentName, long parentUid,
            int gender, String content, JsCallback jsCallback) {}

    @Override
    public final void postReply(long floor, long parentId, long parentName, int gender,
            String content, JsCallback jsCallback) {

    }

    @Override
    public final void loadComments(String comments, long index, long id, JsCallback jsCallback) {}
    
    /**
     * Page request to reply. The reply panel is shown and primed with the uid, vote and author
     * name. pendingReply makes the next comment-success message go to the reply panel's bridge
     * handler instead of the comment panel's.
     */
    @Override
    public final void voteComment(long uid, int vote, String authorName, JsCallback jsCallback) {
        contentFlipper.setDisplayedChild(modeReply);
        replySection.setReplyReposeMode(uid, vote, authorName, jsCallback);
        pendingMode = pendingReply;
    }

    @Override
    public final void addListener(JsCallback listener) {

    }

    /**
     * Stores the given callback as the one setFontSize notifies.
     */
    @Override
    public final void removeListener(JsCallback listener) {
        jsCallback = listener;
    }

    /**
     * On a user-state change the article reloads from its initial URI. On a comment success for
     * issue type 0 whose issueId equals newsId, the button label is rebuilt from the incremented
     * count, for example 4 becomes 5 followed by the comment label.
     */
    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        if ("local.USER_STATE_CHANGE_ACTION".equals(intent.getAction())) {
            newsBrowser.loadInitUri();
        }

        if (intent.getAction().equals("local.COMMENT_SUCCESS_ACTION")) {
            int type = intent.getIntExtra("issueType", -1);
            long issueId = intent.getLongExtra("issueId", -1L);
            if (type == 0 && issueId == newsId) {
                commentButton.setTextBtnText(++commentCount
                        + GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_comment));
            }
        }
    }

    /**
     * Every message is also handed to the base class through the final super call, so the codes
     * handled here do not stop base handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 301 and 312 both mean a comment was posted. The result is sent back to the web page,
            // the input is reset and both browsers are reloaded.
            case 301:
            case 312:
                // A pending reply is consumed here and cleared to -1, so later posts fall back to
                // the comment panel branch.
                if (pendingMode == pendingReply) {
                    pendingMode = -1;
                    CommentRequest parm = (CommentRequest) msg.obj;
                    if (parm != null) {
                        // The user snapshot is refreshed from the app only when logged in. The
                        // fields read below come from that snapshot or from the one taken in
                        // onCreate.
                        app = GuideMasterApp.getInstance();
                        if (app.isLoggedIn()) {
                            user = new UserPojo();
                            app.getCurrentUser().copyTo(user);
                        }
                        // Raw newlines become the two characters backslash and n before XML
                        // escaping. For example "a" newline "b" reaches the callback as a\nb on
                        // one line.
                        parm.content = parm.content.replace("\n", "\\n");
                        replySection.bridgeHandler.callback(
                                TextUtil.escapeXml(parm.content),
                                user.uid,
                                TextUtil.escapeXml(user.nickName),
                                user.headIcon,
                                String.valueOf(parm.commentId),
                                user.gender);
                    }
                } else {
                    // The comment panel path runs only once that panel has a bridge handler;
                    // otherwise nothing is sent back to the page.
                    if (commentSection.bridgeHandler != null) {
                        CommentRequest parm = (CommentRequest) msg.obj;
                        if (parm != null) {

                            app = GuideMasterApp.getInstance();
                            if (app.isLoggedIn()) {
                                user = new UserPojo();
                                app.getCurrentUser().copyTo(user);
                            }
                            parm.content = parm.content.replace("\n", "\\n");
                            commentSection.bridgeHandler.callback(
                                    TextUtil.escapeXml(parm.content),
                                    user.uid,
                                    TextUtil.escapeXml(user.nickName),
                                    user.headIcon,
                                    String.valueOf(parm.commentId),
                                    user.gender);
                        }
                    }
                }
                // Collapses the bottom area to 56 dp and hides the keyboard before it is reset to
                // wrap_content further down.
                contentFlipper.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 56.0F)));
                KeyboardUtil.hideKeyboard(this);

                // The thread only posts refreshTask back to the handler, so the listener rebinding
                // and reply clearing still run on the handler's thread, after this message
                // finishes.
                new Thread() {

                    @Override
                    public void run() {
                        handler.post(refreshTask);
                    }

                }.start();

                Toast.makeText(this, getString(R.string.game_commit_success), Toast.LENGTH_SHORT).show();

                contentFlipper.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Both layers reload so the new comment appears in the thread and in the article's
                // comment data.
                commentBrowser.reloadUri();
                newsBrowser.reloadUri();
                break;
            // A post failure shows the StatusException message when one is attached, otherwise a
            // generic failure text.
            case 302:
                if (msg.obj instanceof StatusException) {
                    Toast.makeText(this, ((StatusException) msg.obj).getMessage(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.game_commit_fail), Toast.LENGTH_SHORT)
                            .show();
                }

                break;
            // Collect succeeded. collectId was already set in the request callback before this
            // message was sent.
            case 308:
                Toast.makeText(this, R.string.game_collect_success, Toast.LENGTH_SHORT).show();
                updateCollectState(true);
                break;
            case 309:
                Toast.makeText(this, R.string.game_collect_fail, Toast.LENGTH_SHORT).show();
                break;
            // Uncollect succeeded. A local broadcast lets other screens refresh their collection
            // lists.
            case 310:
                Toast.makeText(this, R.string.game_un_collect_success, Toast.LENGTH_SHORT).show();
                updateCollectState(false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent("local.UPDATE_MY_COLLECT_ACTION"));

                break;
            case 311:
                Toast.makeText(this, R.string.game_un_collect_fail, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * Passes activity results to the Umeng SSO handler registered for that request code, so share
     * logins started from the share dialog can finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

    }

    /**
     * Handles the top buttons, the popup menu entries and the font sizes, which all use this
     * activity as their click listener.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                closeCommentView();
                break;
            case R.id.second_mixed_btn:
                // The keyboard is hidden first, and the topic menu opens 300 ms later through the
                // handler.
                KeyboardUtil.hideKeyboard(this);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        toggleTopicPopup();
                    }
                }, 300);
                break;
            case R.id.third_mixed_btn:
                // Opens the comment view unless it is already shown. Animations are set to
                // none_slide so the switch does not slide.
                if (browserFlipper.getDisplayedChild() != indexComment) {

                    new Thread() {

                        @Override
                        public void run() {
                            handler.post(refreshTask);
                        }

                    }.start();
                    browserFlipper.setInAnimation(getApplicationContext(), R.anim.none_slide);
                    browserFlipper.setOutAnimation(getApplicationContext(), R.anim.none_slide);

                    contentFlipper.setInAnimation(getApplicationContext(), R.anim.none_slide);
                    contentFlipper.setOutAnimation(getApplicationContext(), R.anim.none_slide);

                    browserFlipper.setDisplayedChild(indexComment);
                    secondButton.setVisibility(android.view.View.GONE);
                    commentButton.setVisibility(android.view.View.GONE);

                    contentFlipper.setDisplayedChild(modeComment);

                    commentBrowser.refreshPage();

                    contentFlipper.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 56.0F)));
                    // The height is set to 56 dp and then straight back to wrap_content, so the
                    // panel is laid out again at its natural height.
                    contentFlipper.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                break;
            // Small, middle and large map to sizes 10, 11 and 12, and to analytics labels "a", "b"
            // and "c".
            case R.id.small_text:
                toggleFontPopup();
                MobclickAgent.onEvent(this, "topic_letter", "a");
                setFontSize(10);

                break;
            case R.id.middle_text:
                toggleFontPopup();
                MobclickAgent.onEvent(this, "topic_letter", "b");
                setFontSize(11);

                break;
            case R.id.large_text:
                toggleFontPopup();
                MobclickAgent.onEvent(this, "topic_letter", "c");
                setFontSize(12);

                break;
            case R.id.collect_radio:
                MobclickAgent.onEvent(this, "guidedetail_collect");
                // When a login dialog is needed, nothing is collected or uncollected, but the menu
                // is still closed below.
                boolean needLogin = PageNavigator.showLoginDialogIfNeeded(this);
                if (!needLogin) {

                    // A positive collectId means the article is already collected, so the tap asks
                    // for confirmation before removing it.
                    if (collectId > 0) {
                        confirmDialog = new AttentionDialog(this, true);

                        confirmDialog
                                .setTitleText(getString(R.string.dialog_title_system_msg))
                                .setContentText(getString(R.string.state_confirm__cancel_collect))
                                .setCancelButton(getString(R.string.control_confirm),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                            // The removal uses the stored collectId. On success collectId drops
                            // back to 0 before message 310 updates the label, so the next tap
                            // collects again.
                            RemoveCollectRequest companion = new RemoveCollectRequest();
                            companion.typedParam().setCollectId(collectId);
                            companion.send(new Callback() {

                                @Override
                                public void onSuccess(BasePojo result) {

                                    collectId = 0;
                                    handler.sendEmptyMessage(310);
                                }

                                @Override
                                public void onError(Exception e) {

                                    handler.sendEmptyMessage(311);
                                }
                            });
                            confirmDialog.dismiss();
                                            }

                                        });

                        if (!isFinishing()) {
                            confirmDialog.show();
                        }

                    } else if (collectId == -1) {

                        Toast.makeText(this, com.velnebex.guidemaster.R.string.result_error,
                                Toast.LENGTH_SHORT).show();
                    } else if (collectId == 0) {

                        // Collects this article with issue type 0 for the current game. On success
                        // the returned collectId is stored so the next tap offers removal.
                        CollectIssueRequest companion = new CollectIssueRequest();
                        companion.getRequestParam().setIssueId(newsId).setGameId(gameId)
                                .setIssueType(0);
                        companion.send(new Callback() {

                            @Override
                            public void onSuccess(BasePojo result) {

                                CollectRequest response = (CollectRequest) result;

                                collectId = response.collectId;

                                handler.sendEmptyMessage(308);
                            }

                            @Override
                            public void onError(Exception e) {

                                handler.sendEmptyMessage(309);
                            }
                        });
                    }
                }
                lastAction = 1;
                toggleTopicPopup();
                break;
            case R.id.share_radio:
                share();

                lastAction = 2;
                toggleTopicPopup();
                break;
            case R.id.font_radio:
                // Opens the font panel and closes the topic menu, since that menu is showing
                // whenever its entries can be tapped.
                toggleFontPopup();
                toggleTopicPopup();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the launch extras, builds both flippers, popups and bottom panels, then picks the
     * starting view.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = GuideMasterApp.getInstance();
        if (app.isLoggedIn()) {
            user = new UserPojo();
            app.getCurrentUser().copyTo(user);
        }

        // The null checks make a missing newsId, gameId or selectType default to 0. A present
        // value is cast from the Serializable extra, so newsId must be stored as a Long and the
        // others as Integers.
        long newsIdFromIntent = (Long) (getIntent().getSerializableExtra("newsId") == null ? 0L
                : getIntent().getSerializableExtra("newsId"));
        newsId = newsIdFromIntent;

        int gameIdFromIntent = (Integer) (getIntent().getSerializableExtra("gameId") == null ? 0
                : getIntent().getSerializableExtra("gameId"));
        gameId = gameIdFromIntent;

        String gameNameFromIntent = getIntent().getStringExtra("gameName");
        gameName = gameNameFromIntent;

        selectType =  (Integer) (getIntent().getSerializableExtra("selectType") == null ? 0
                : getIntent().getSerializableExtra("selectType"));


        // The article layer is rebuilt on refresh, while the comment layer keeps the default
        // behaviour.
        browserFlipper = new ViewFlipper(this);
        newsBrowser = new BrowserLayer(this, "guide-detail", handler);
        newsBrowser.setIsRebuildWhenRefresh(true);
        commentBrowser = new BrowserLayer(this, "guide-comment", handler);

        browserFlipper.addView(newsBrowser, indexMain);
        browserFlipper.addView(commentBrowser, indexComment);
        browserFlipper.setDisplayedChild(indexMain);
        browserFlipper.setLongClickable(true);

        // The title bar gets gameName, a back icon, a function icon and the comment label. The
        // mixed buttons looked up below exist only after this call.
        initPageWithView(gameName, browserFlipper, R.drawable.go_back_selector,
                R.drawable.button_function_selector, R.string.notice_tab_comment);
        initShare();

        commentButton = (MixedButton) findViewById(com.velnebex.guidemaster.R.id.third_mixed_btn);
        commentButton.setTextBtnRes(
                com.velnebex.guidemaster.R.drawable.title_text_color_blue_selector,
                com.velnebex.guidemaster.R.drawable.comment_bg_selector);
        commentButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Styles the comment button with 10 dp top and bottom margins and a text padding of half
        // of 10 dp on the left and the full 10 dp on the right.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) commentButton.getLayoutParams();
        params.topMargin = params.bottomMargin = DisplayUtil
                .dpToPx(this, 10.0F);
        commentButton.setLayoutParams(params);

        int padding = DisplayUtil
                .dpToPx(this, 10.0F);
        commentButton.textButton.setPadding(padding / 2, 0, padding, 0);

        secondButton = (MixedButton) findViewById(com.velnebex.guidemaster.R.id.second_mixed_btn);
        topicMenuView = getLayoutInflater().inflate(com.velnebex.guidemaster.R.layout.popupwindow_post_topic,
                null, true);
        collectRadio = (LeftRadioButton) topicMenuView.findViewById(R.id.collect_radio);
        shareRadio = (LeftRadioButton) topicMenuView.findViewById(R.id.share_radio);
        // The shared menu layout also has a floor-sort entry and a trailing border, and both are
        // hidden on this page.
        topicMenuView.findViewById(R.id.sort_floor_radio).setVisibility(View.GONE);
        topicMenuView.findViewById(R.id.last_border).setVisibility(View.GONE);

        fontRadio = (LeftRadioButton) topicMenuView.findViewById(R.id.font_radio);

        collectRadio.setOnClickListener(this);
        shareRadio.setOnClickListener(this);
        fontRadio.setOnClickListener(this);

        // Both popups are focusable and get an empty BitmapDrawable background with outside touch
        // on, which lets a tap outside the window close it.
        topicPopup = new PopupWindow(topicMenuView, (int)getResources()
                .getDimension(R.dimen.popup_question_width),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        topicPopup.setBackgroundDrawable(new BitmapDrawable());
        topicPopup.setOutsideTouchable(true);
        topicPopup.setAnimationStyle(R.style.PopupAnimationRight);

        fontView = getLayoutInflater().inflate(R.layout.popupwindow_font,
                null, true);
        smallTextView = (TextView) fontView.findViewById(R.id.small_text);
        middleTextView = (TextView) fontView.findViewById(R.id.middle_text);
        largeTextView = (TextView) fontView.findViewById(R.id.large_text);

        smallTextView.setOnClickListener(this);
        middleTextView.setOnClickListener(this);
        largeTextView.setOnClickListener(this);

        fontPopup = new PopupWindow(fontView, (int)getResources().getDimension(
                com.velnebex.guidemaster.R.dimen.font_popup_width),
                (int)getResources().getDimension(com.velnebex.guidemaster.R.dimen.font_popup_height), true);
        fontPopup.setBackgroundDrawable(new BitmapDrawable());
        fontPopup.setOutsideTouchable(true);
        fontPopup.setAnimationStyle(R.style.PopupAnimationRight);

        // 底部
        ViewGroup contentGroup = getBottomContent();
        bottomSection = new BottomFunctionSection(this, contentGroup, newsId, gameId);
        // Both input panels receive the handler, so their results come back as the 301, 302 and
        // 312 messages handled above.
        commentSection = new CommentSection(this, contentGroup, 0, newsId, gameId, handler);
        commentSection.setIsShowImageBtn(false);
        replySection = new ReplyOtherSection(this, contentGroup, 2, newsId, gameId, handler);
        // When the reply input's edit listener fires, the pending reply is dropped and the page
        // returns to the plain comment panel, with the same layout steps as the comment button.
        replySection.setOnDeleteReplyContentListener(new InputSection.TextEditListener() {
            @Override
            public void onTextEdited(Editable text) {
                pendingMode = -1;

                new Thread() {
                    @Override
                    public void run() {
                        handler.post(refreshTask);
                    }

                }.start();

                contentFlipper.setInAnimation(getApplicationContext(), R.anim.none_slide);
                contentFlipper.setOutAnimation(getApplicationContext(), R.anim.none_slide);


                browserFlipper.setDisplayedChild(indexComment);
                secondButton.setVisibility(android.view.View.GONE);
                commentButton.setVisibility(android.view.View.GONE);

                contentFlipper.setDisplayedChild(modeComment);
                contentFlipper.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(GuideDetailPage.this, 56.0F)));
                contentFlipper.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        });
        reviseSection = new ReviseSection(this, contentGroup, newsBrowser);


        // Children must be added in this order, because each index constant is its position in the
        // flipper.
        contentFlipper = new ViewFlipper(this);
        contentFlipper.addView(bottomSection.getContentView(), indexAlt);
        contentFlipper.addView(commentSection.getContentView(), indexComment);
        contentFlipper.addView(replySection.getContentView(), indexReply);
        contentFlipper.addView(reviseSection.getContentView(), indexRevise);



        // 默认展示底部栏
        contentFlipper.setDisplayedChild(indexAlt);

        setBottomContentView(contentFlipper);

        secondButton.setVisibility(android.view.View.VISIBLE);
        commentButton.setVisibility(android.view.View.VISIBLE);

        // selectType 2 opens straight onto the comment view, with the top buttons hidden as the
        // comment button would leave them.
        if (selectType == 2) {
            contentFlipper.setDisplayedChild(modeComment);
            browserFlipper.setDisplayedChild(indexComment);
            secondButton.setVisibility(android.view.View.GONE);
            commentButton.setVisibility(android.view.View.GONE);
        }

        // Both browser layers take part in pull-to-refresh.
        setPullRefreshViews(new View[] {
                newsBrowser, commentBrowser
        });

        // Only comment success is registered here. handleBroadcast also checks the user-state
        // action, which arrives only if it is registered elsewhere.
        registerUiReceiver("local.COMMENT_SUCCESS_ACTION");
    }

    /**
     * Dismisses any dialog still showing so it is not left attached to the destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shareDialog != null) {
            shareDialog.dismiss();
        }

        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Back always runs closeCommentView and is consumed. Menu shares only while secondButton is
     * visible, which is the article view, and is consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            closeCommentView();
            processed = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (secondButton.getVisibility() == android.view.View.VISIBLE) {
                share();
            }
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }

        return processed;
    }

    @Override
    public void setBottomVoteInfo(int count, int voteDown, int voteOps) {
        bottomSection.setBottomVoteInfo(count, voteDown, voteOps);
    }

    /**
     * Sets the stored count and the button label. A count of 0 shows only the label, and 12 shows
     * "12" followed by the label.
     */
    @Override
    public void setCommentCount(int count) {
        commentCount = count;
        if (count == 0) {
            commentButton.setTextBtnText(GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_comment));
        } else {
            commentButton.setTextBtnText(count + GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_comment));
        }

    }

    @Override
    public void setOnCommentSuccessListener(JsCallback listener) {
        commentSection.setJsCallBack(listener);
    }

    /**
     * Resets the input panels after a post or a view switch: the comment panel hides its image
     * button and rebinds its listeners, and the reply input is cleared. It is posted to the
     * handler from a short-lived thread.
     */
    Runnable refreshTask = new Runnable() {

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
