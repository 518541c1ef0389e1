/*
 * Hosts a four-tab notice centre: tab 0 is a MessageSection list, and tabs 1 to 3 are browser
 * layers for comments, replies and system notices. onPageSelected and updateTabIndicators switch
 * on the positions 0 to 3 directly. They zero the matching unread counter in GuideMasterApp and
 * put a dot on tabs that still hold unread items. A tab switch broadcasts
 * local.MYNEWS_CHANGE_ACTION, which this page also receives, so the indicators are redrawn
 * afterwards. Pages inside the layers call the CommentActions methods to open an input in the
 * bottom area, and comment results return as messages 301 and 302.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.base.MultiTabActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.page.section.CommentActions;
import com.velnebex.guidemaster.page.section.CommentSection;
import com.velnebex.guidemaster.page.section.InputSection;
import com.velnebex.guidemaster.page.section.MessageSection;
import com.velnebex.guidemaster.page.section.ReplyOtherSection;
import com.velnebex.guidemaster.page.section.ReviseSection;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.util.TextUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

public class MyNoticePage extends MultiTabActivity implements CommentActions {
    /**
     * The order matches the titles passed to bindTabs; each index here is the tab number that the
     * counter and indicator code switches on.
     */
    private View[] tabViews;
    private BrowserLayer noticeLayer;
    private BrowserLayer commentLayer;
    private BrowserLayer replyLayer;
    private ReviseSection reviseSection;
    private CommentSection commentSection;
    private ReplyOtherSection replyOtherSection;
    private GuideMasterApp app;
    private UserPojo user;
    private MessageSection messageSection;
    /**
     * Set by loadComments and read when message 301 arrives, so a posted comment can be handed
     * back to the page that opened the input.
     */
    private JsCallback jsCallback;
    /**
     * The position last reported to onPageSelected; it stays 0, the message tab, until a tab
     * change is reported.
     */
    private int currentTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = GuideMasterApp.getInstance();
        initTabPage(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_my_notice), new int[]{R.drawable.go_back_selector});
        //remember to fix index numbers as well if you change position of tabs
        messageSection = new MessageSection(this);
        commentLayer = new BrowserLayer(this, "notice-comment", false);
        replyLayer = new BrowserLayer(this, "notice-reply", false);
        noticeLayer = new BrowserLayer(this, "notice-notice", false);
        tabViews = new View[]{messageSection, commentLayer, replyLayer, noticeLayer};
        bindTabs(new String[]{
                GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_msg),
                GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_comment),
                GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_reply),
                GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_system_msg)
        }, tabViews);
        //open the tab requested by the caller
        Serializable select_type = getIntent().getSerializableExtra("select_type");
        // When present, the extra must be an Integer; a missing extra means tab 0. A value of 2,
        // for example, selects the reply tab, while 0 makes no selectTab call.
        int tabIndex = (select_type == null) ? 0 : (Integer) select_type;
        if (0 != tabIndex)
            selectTab(tabIndex);
        // Once a revise commit succeeds, its listener clears the bottom view, which hides the
        // input again.
        reviseSection = new ReviseSection(this, getBottomContent(), null);
        reviseSection.setOnCommitSuccessListener(new InputSection.CommitSuccessListener() {
            @Override
            public final void onCommitSuccess() {
                setBottomContentView(null);
            }
        });
        // The section is given this activity's handler, the same one whose messages 301 and 302
        // handleMessage processes below.
        commentSection = new CommentSection(this, getBottomContent(), handler);
        commentSection.setReply();
        replyOtherSection = new ReplyOtherSection(this, getBottomContent());

        // For the message tab, pull-to-refresh is attached to the section's ListView rather than
        // to the section itself.
        setPullRefreshViews(new View[]{messageSection.getListView(), commentLayer, replyLayer, noticeLayer});
        registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
        // A launch from a message notification is recorded through MobclickAgent as a
        // "notice_listclick" event with the value "chat".
        if (getIntent().getBooleanExtra("isFrom_msg_notification", false)) {
            MobclickAgent.onEvent(this, "notice_listclick", "chat");
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Any comment, reply or revise input left open on the previous tab is removed before the
        // new tab loads.
        setBottomContentView(null);
        getBottomContent().removeAllViews();
        loadBrowserTab(position);
        currentTab = position;
        // Clears the dot on the tab that has just been opened.
        tabView.setTabUI(position, android.R.color.transparent);
        //reset new count
        GuideMasterApp app = GuideMasterApp.getInstance();
        // Opening tab 1, 2 or 3 zeroes that tab's unread counter and turns on its notice flag
        // through the paired setter; tab 0 touches no counter here.
        if (position == 1) { //评论
            app.setUnreadNoticeCount(0);
            //预警开该类型消息提醒功能
            app.setFollowNoticeOn(true);
        } else if (position == 2) { //回复
            app.setUnreadFollowCount(0);
            app.setChatNoticeOn(true);
        } else if (position == 3) { //系统
            app.setUnreadMyCount(0);
            app.setNoticeOn(true);
        }
        // This page registered for this action in onCreate, so the broadcast comes back through
        // handleBroadcast and redraws every indicator from the counters just reset. MyHomePage
        // also listens for it to update its header icon.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.MYNEWS_CHANGE_ACTION"));
    }

    /**
     * Walks all four tabs. For the current tab, tabs 1 to 3 have their counter zeroed as in
     * onPageSelected, with their background left unchanged; tab 0 gets a dot when
     * getUnreadMsgCount is above zero. Any other tab among 1 to 3 shows a dot only while its own
     * counter is above zero. For example, with currentTab 2 and getUnreadNoticeCount 3, tab 1 gets
     * the dot and tab 2's counter is zeroed. Tab 0 is left alone while another tab is current.
     */
    private void updateTabIndicators() {
        for (int i = 0; i < tabViews.length; i++) {
            if (currentTab == i) {
                //current tab has been read
                if (i == 1) {
                    app.setUnreadNoticeCount(0);
                    app.setFollowNoticeOn(true);
                } else if (i == 2) {
                    app.setUnreadFollowCount(0);
                    app.setChatNoticeOn(true);
                } else if (i == 3) {
                    app.setUnreadMyCount(0);
                    app.setNoticeOn(true);
                }
                if (i == 0) {
                    if (app.getUnreadMsgCount() > 0) {
                        tabView.setTabUI(i, R.drawable.bg_radio_notice);
                    } else {
                        tabView.setTabUI(i, android.R.color.transparent);
                    }
                }
            } else {
                //other tabs are marked while they have unread items
                if (i == 1) {
                    if (app.getUnreadNoticeCount() > 0) {
                        tabView.setTabUI(i, R.drawable.bg_radio_notice);
                    } else {
                        tabView.setTabUI(i, android.R.color.transparent);
                    }
                } else if (i == 2) {
                    if (app.getUnreadFollowCount() > 0) {
                        tabView.setTabUI(i, R.drawable.bg_radio_notice);
                    } else {
                        tabView.setTabUI(i, android.R.color.transparent);
                    }
                } else if (i == 3) {
                    if (app.getUnreadMyCount() > 0) {
                        tabView.setTabUI(i, R.drawable.bg_radio_notice);
                    } else {
                        tabView.setTabUI(i, android.R.color.transparent);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The message list is refreshed first, then every tab indicator is redrawn from the
        // current counters.
        if (messageSection != null) {
            //message section
            messageSection.refresh();
            messageSection.updateNoticeVisibility();
        }
        updateTabIndicators();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts local.UPDATE_NEW_MSG_COUNT_ACTION on every pause, after tab changes on this
        // page may have zeroed counters.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.UPDATE_NEW_MSG_COUNT_ACTION"));
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        if ("local.MYNEWS_CHANGE_ACTION".equals(intent.getAction())) {
            updateTabIndicators();
            // A broadcast with a uid extra also adds that conversation to the message list, with
            // isGroup defaulting to false. A broadcast without one only redraws the indicators.
            String uid = intent.getStringExtra("uid");
            if (uid != null) {
                boolean isGroup = intent.getBooleanExtra("isGroup", false);
                messageSection.addConversation(uid, isGroup);
            }
        }
    }

    @Override
    public final void loadComments(String appParams, long topicId, long sourceId,
                                   JsCallback call) {

        // A user who is not logged in only gets the login dialog, and no input opens; postComment
        // below uses the same gate.
        boolean gotoLogin = false;
        if (!GuideMasterApp.getInstance().isLoggedIn()) {
            PageNavigator.showLoginDialogIfNeeded(this);
            gotoLogin = true;
        }
        if (gotoLogin == false) {
            setBottomContentView(commentSection.getContentView());
            jsCallback = call;
            // jsCallback is stored first so that message 301 can return the new comment through
            // it. The first setData argument is always 1 on this page.
            commentSection.setData(1, topicId, sourceId);
            commentSection.setJsCallBack(call);
            commentSection.setIsShowImageBtn(false);
            commentSection.setReplyOtherType(appParams,
                    new InputSection.TextEditListener() {

                        @Override
                        public final void onTextEdited(Editable s) {
                            // Clearing the text closes the comment input: the image button comes
                            // back and the section's view leaves the bottom area.
                            if (s.length() == 0) {
                                commentSection.setIsShowImageBtn(true);
                                setBottomContentView(null);
                                getBottomContent().removeView(commentSection.getContentView());
                            }
                        }
                    });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Message 301 reports a posted comment. If jsCallback is set, the current user is
            // copied into user and the comment goes back to the page. Newlines become a backslash
            // followed by n, then the content and nickname are XML-escaped, so "a" newline "b"
            // arrives as a\nb. Whether or not a callback was stored, the keyboard is hidden, the
            // listeners are rebound and a success toast is shown.
            case 301:
                if (jsCallback != null) {
                    app = GuideMasterApp.getInstance();
                    if (app.isLoggedIn()) {
                        user = new UserPojo();
                        app.getCurrentUser().copyTo(user);
                    }
                    CommentRequest request = (CommentRequest) msg.obj;

                    String escapesContent = request.content.replace("\n", "\\n");
                    request.content = escapesContent;
                    jsCallback.callback(TextUtil.escapeXml(request.content), user.uid, TextUtil.escapeXml(user.nickName), user.headIcon,
                            String.valueOf(request.commentId), user.gender);

                }
                KeyboardUtil.hideKeyboard(this);
                commentSection.bindListeners();
                Toast.makeText(this, getString(R.string.game_commit_success), Toast.LENGTH_SHORT)
                        .show();
                break;
            // Message 302 reports a failed post: a StatusException shows its own message, and
            // anything else shows the generic failure text.
            case 302:
                if (msg.obj instanceof StatusException) {
                    Toast.makeText(this,
                            ((StatusException) msg.obj).getMessage(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.game_commit_fail), Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            default:
                break;
        }

        // Every message, handled above or not, is also passed on to the parent's handleMessage.
        return super.handleMessage(msg);
    }

    @Override
    public final void notifyResult(int issueType, long issueId,
                                   long questionId, JsCallback call) {
        // The revise input is shown first, then all four arguments are forwarded unchanged; the
        // commit listener set in onCreate hides the input again.
        setBottomContentView(reviseSection.getContentView());
        reviseSection.notifyResult(issueType, issueId, questionId, call);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * This method and the other empty CommentActions methods below do nothing on this page.
     */
    @Override
    public void setBottomVoteInfo(int approve, int oppose, int voteType) {

    }

    @Override
    public void setCommentCount(int count) {

    }

    @Override
    public final void postReply(long commentId, long replyId, long authorId,
                          int pageNum, String answer, JsCallback call) {

    }

    @Override
    public void setOnCommentSuccessListener(JsCallback call) {

    }

    @Override
    public final void voteComment(long commentId, int vote, String params,
                                  JsCallback call) {

    }

    @Override
    public final void postComment(int type, long topicId, long sourceId, long replyId,
                                  int replyUid, String nickName, JsCallback call) {
        boolean gotoLogin = false;
        if (!GuideMasterApp.getInstance().isLoggedIn()) {
            PageNavigator.showLoginDialogIfNeeded(this);
            gotoLogin = true;
        }
        if (gotoLogin == false) {
            // The reply input replaces whatever bottom view was showing, then receives every
            // argument unchanged, including the JS callback.
            setBottomContentView(replyOtherSection.getContentView());
            replyOtherSection.setReplyReposeMode(type, topicId, sourceId, replyId, replyUid,
                    nickName, call);
        }
    }

}
