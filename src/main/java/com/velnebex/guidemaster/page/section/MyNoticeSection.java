/*
 * Runs a four-tab notice screen: tab 0 is a native message list and tabs 1 to 3 are browser
 * layers, all built once in initTabs and handed to the tab pager. Selecting a tab clears the
 * bottom input area and loads a browser tab only on its first visit, tracked in loadedTabMask. It
 * also zeroes that tab's unread counter in the app object and broadcasts the change. Script-facing
 * comment actions open the comment, reply or revise panel in the shared bottom area, and the
 * comment panel's outcome comes back through handleMessage, which answers the stored script
 * callback.
 */
package com.velnebex.guidemaster.page.section;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.MultiTabSection;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.TrackHorTabView;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.util.TextUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;

public class MyNoticeSection extends MultiTabSection implements VerticalScrollSource, CommentActions {

    // views
    private View[] tabViews;
    private MessageSection messageSection;

    private BrowserLayer noticeCommentLayer;
    private BrowserLayer noticeReplyLayer;
    private BrowserLayer noticeSystemLayer;
    private CommentSection commentSection;
    private ReplyOtherSection replyOtherSection;
    private ReviseSection reviseSection;

    /**
     * Set in initTabs and read again in handleMessage; updateTabBadges reads and resets the unread
     * counters on it.
     */
    private GuideMasterApp app;
    // bit n is set once the browser layer of tab n has been loaded
    private int loadedTabMask = 0;
    /**
     * Index of the last page passed to onPageSelected, starting at 0; updateTabBadges treats this
     * tab as already read.
     */
    private int currentTab;
    private Context mContext;

    /**
     * Filled in handleMessage only while logged in, so otherwise it keeps its previous value, or
     * null if it was never filled.
     */
    private UserPojo user;
    /**
     * Stored by loadComments and answered in handleMessage on code 301; it stays null until a
     * comment panel has been opened by a logged-in user.
     */
    private JsCallback jsCallBack;

    /**
     * Each constructor stores the context and builds all tabs and bottom panels at once.
     */
    public MyNoticeSection(Context context) {
        super(context);
        mContext=context;
        initTabs(context);
    }

    public MyNoticeSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        initTabs(context);
    }

    public MyNoticeSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext=context;
        initTabs(context);
    }

    /**
     * The order of tabViews must match the titles passed to setTabs, because position n in
     * onPageSelected and updateTabBadges means entry n of both.
     */
    private void initTabs(Context context) {
        app = GuideMasterApp.getInstance();

        messageSection = new MessageSection(context);

        // These layers are loaded from onPageSelected through reloadUri on the first visit to
        // their tab.
        noticeCommentLayer = new BrowserLayer(context, "notice-comment", false);
        noticeReplyLayer = new BrowserLayer(context, "notice-reply", false);
        noticeSystemLayer = new BrowserLayer(context, "notice-notice", false);

        tabViews = new View[] {
                messageSection, noticeCommentLayer, noticeReplyLayer, noticeSystemLayer
        };
        setTabs(new String[] {
                GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_msg),
                GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_comment),
                GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_reply),
                GuideMasterApp.getInstance().getResources().getString(R.string.notice_tab_system_msg)
        }, tabViews);
        // All three bottom panels share the bottom content container, and setBottomContentView
        // attaches one at a time.
        reviseSection = new ReviseSection(mContext, getBottomContent(), null);
        reviseSection.setOnCommitSuccessListener(new InputSection.CommitSuccessListener() {
            @Override
            public void onCommitSuccess() {}
        });
        // commentSection gets this section's handler, and its success and failure are handled in
        // handleMessage as codes 301 and 302.
        commentSection = new CommentSection(mContext,getBottomContent(), handler);
        commentSection.setReply();
        replyOtherSection = new ReplyOtherSection(mContext, getBottomContent());
		// Logs an analytics event when the hosting activity was opened with
		// isFrom_msg_notification set; the cast requires the context to be an Activity, or
		// construction fails with a ClassCastException.
		if (((Activity) this.getContext()).getIntent().getBooleanExtra("isFrom_msg_notification", false))
			MobclickAgent.onEvent(context, "notice_listclick", "chat");
    }

    public MessageSection getMessageSection() {
        return messageSection;
    }

    /**
     * The list work is skipped when messageSection is null, but the badges are always recomputed
     * from the app's counters.
     */
    public void refresh() {
        if (messageSection != null) {
            messageSection.refresh();
            messageSection.updateNoticeVisibility();
        }
        updateTabBadges();
    }
    /**
     * Unlike refresh, this only resets the message list and leaves the badges alone.
     */
    public void refreshMessages(){
        messageSection.reset();
    }

    /**
     * Returns a fresh array on each call; slot 0 is the message list view itself rather than its
     * section, while the pager keeps using the tabViews field.
     */
    public View[] getTabViews() {
        return new View[] {
                messageSection.getListView(), noticeCommentLayer, noticeReplyLayer, noticeSystemLayer
        };
    }

    /**
     * Clearing the mask makes each browser tab reload the next time it is selected.
     */
    public void resetLoadedTabs() {
        loadedTabMask = 0;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        
        // Any open comment, reply or revise panel is dropped on every tab switch, so an input
        // never carries over to another tab.
        this.setBottomContentView(null);
        getBottomContent().removeAllViews();

        // Tab 0 is native and is never reloaded here.
        if (position != 0) {
            // Bit for this tab, e.g. position 2 gives 4 (binary 100). The first visit reloads the
            // layer and sets the bit; later visits instead stop a pull-to-refresh spinner that the
            // host activity still has running.
            int mask = (int) Math.pow(2, position);
            if ((loadedTabMask & mask) == 0) {
                View view = ((TabViewAdapter) viewPager.getAdapter()).getViews()[position];
                // Only a browser layer sets the bit, so any other view is retried on the next
                // visit.
                if (view != null && view instanceof BrowserLayer) {
                    ((BrowserLayer) view).reloadUri();
                    loadedTabMask |= mask;
                }
            } else if (((BaseActivity) this.getContext()).isPullRefreshActive()) {
                ((BaseActivity) this.getContext()).setRefreshingState(false);
            }
        }

        this.currentTab = position;
        // clear tab badge
        ((TrackHorTabView) tabView).setTabUI(position, android.R.color.transparent);
        GuideMasterApp app = GuideMasterApp.getInstance();
        // Each browser tab owns one counter and one flag: tab 1 the notice count, tab 2 the follow
        // count, tab 3 the my count. Tab 0's counter is not touched here.
        if (position == 1) {
            app.setUnreadNoticeCount(0);
            app.setFollowNoticeOn(true);
        } else if(position == 2) {
            app.setUnreadFollowCount(0);
            app.setChatNoticeOn(true);
        } else if(position == 3) {
            app.setUnreadMyCount(0);
            app.setNoticeOn(true);
        }

        // Sent on every selection, tab 0 included, so local receivers learn that the counters may
        // have changed.
        Intent intent = new Intent("local.MYNEWS_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * For the current tab, tabs 1 to 3 reset their counters. Tab 0 still shows a badge while
     * getUnreadMsgCount() is above 0. Other tabs show the badge drawable when their count is
     * above 0, else transparent. A non-current tab 0 is left untouched.
     */
    public void updateTabBadges() {
        // Walks the tabs by index, so the index checks below assume tabViews keeps exactly this
        // order.
        for (int i = 0; i < tabViews.length; i++) {
            if (i == currentTab) {
                if(i == 1){
                    app.setUnreadNoticeCount(0);
                    app.setFollowNoticeOn(true);
                }else if(i == 2){
                    app.setUnreadFollowCount(0);
                    app.setChatNoticeOn(true);
                }else if(i == 3){
                    app.setUnreadMyCount(0);
                    app.setNoticeOn(true);
                }
                if(i == 0){
                    if(app.getUnreadMsgCount()>0){
                        ((TrackHorTabView) tabView).setTabUI(i, R.drawable.bg_radio_notice);
                    }else{
                        ((TrackHorTabView) tabView).setTabUI(i, android.R.color.transparent);
                    }
                }

            } else {
                if(i == 1){
                    if(app.getUnreadNoticeCount()>0){
                        ((TrackHorTabView) tabView).setTabUI(i, R.drawable.bg_radio_notice);
                    }else{
                        ((TrackHorTabView) tabView).setTabUI(i, android.R.color.transparent);
                    }

                }else if(i == 2){
                    if(app.getUnreadFollowCount()>0){
                        ((TrackHorTabView) tabView).setTabUI(i, R.drawable.bg_radio_notice);
                    }else{
                        ((TrackHorTabView) tabView).setTabUI(i, android.R.color.transparent);
                    }
                }else if(i == 3){
                    if(app.getUnreadMyCount()>0){
                        ((TrackHorTabView) tabView).setTabUI(i, R.drawable.bg_radio_notice);
                    }else{
                        ((TrackHorTabView) tabView).setTabUI(i, android.R.color.transparent);
                    }
                }
            }
        }
    }

    @Override
    public void setOnVerticalScrolledListener(ScrollCallback listener) {
        // One listener serves all four tabs, so scrolling in whichever tab is visible reaches the
        // same callback.
        messageSection.getListView().setOnVerticalScrolledLister(listener);
        noticeCommentLayer.webView.setOnVerticalScrolledListener(listener);
        noticeReplyLayer.webView.setOnVerticalScrolledListener(listener);
        noticeSystemLayer.webView.setOnVerticalScrolledListener(listener);
    }

    @Override
    public void postComment(int type, long bookGroupId, long bookId, long commentId,  int bookType, String parentId, JsCallback jsCallback)
    {
        // The reply panel opens only for a logged-in user; otherwise showLoginDialogIfNeeded is
        // asked to prompt and nothing else happens.
        boolean needLogin;
        if (!GuideMasterApp.getInstance().isLoggedIn()) {
            PageNavigator.showLoginDialogIfNeeded(getContext());
            needLogin = true;
        } else {
            needLogin = false;
        }
        if (!needLogin) {
            setBottomContentView(replyOtherSection.getContentView());
            replyOtherSection.setReplyReposeMode(type, bookGroupId, bookId, commentId, bookType,parentId,jsCallback);
        }
    }

    @Override
    public void notifyResult(int type, long bookGroupId, long bookId, JsCallback jsCallback)
    {
        // Unlike postComment and loadComments, this opens the revise panel without a login check.
        setBottomContentView(reviseSection.getContentView());
        reviseSection.notifyResult(type, bookGroupId, bookId,jsCallback);
    }

    @Override
    public void voteComment(long objectId, int replyCount, String type, JsCallback jsCallback) {
    }

    @Override
    public void loadComments(String type, long bookGroupId, long bookId, JsCallback jsCallback) {
        boolean needLogin;
        if (!GuideMasterApp.getInstance().isLoggedIn()) {
            PageNavigator.showLoginDialogIfNeeded(getContext());
            needLogin = true;
        } else {
            needLogin = false;
        }
        // The callback is kept in the field because handleMessage answers it after the comment has
        // been sent.
        if (!needLogin) {
            setBottomContentView(commentSection.getContentView());
            jsCallBack = jsCallback;
            commentSection.setData(1, bookGroupId, bookId);
            commentSection.setJsCallBack(jsCallback);
            // The image button is hidden while replying and comes back only when the text listener
            // sees the input emptied.
            commentSection.setIsShowImageBtn(false);
            commentSection.setReplyOtherType(type, new InputSection.TextEditListener() {
                @Override
                public void onTextEdited(Editable s) {
                    // Emptying the input closes the panel: the bottom view is reset and the
                    // comment view is detached.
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
    public void postReply(long replyId, long bookId, long bookGroupId, int replyCount, String type, JsCallback jsCallback) {
    }

    /**
     * Public entry for selecting a tab by index, e.g. 1 for the comment tab.
     */
    public void setNoticeSection(int index) {
        this.selectTab(index);
    }

    @Override
    public void setBottomVoteInfo(int voteCount, int upCount, int downCount) {
    }

    @Override
    public void setCommentCount(int num) {
    }


    @Override
    public void setOnCommentSuccessListener(JsCallback jsCallBack) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes 301 and 302 carry the comment panel's success and failure; every message, handled
        // or not, is also passed to the base class.
        switch (msg.what) {
            case 301:
            {
                // Without a stored script callback the comment still counts as sent, and the
                // keyboard, listener and toast steps below run anyway.
                if (jsCallBack != null) {
                    app = GuideMasterApp.getInstance();
                    // user is refreshed only while logged in; if it was never set, the script
                    // callback is skipped.
                    if (app.isLoggedIn()) {
                        user = new UserPojo();
                        app.getCurrentUser().copyTo(user);
                    }
                    CommentRequest req = (CommentRequest)msg.obj;
                    // A real line break becomes the two characters backslash and n, e.g. "a",
                    // newline, "b" turns into a, backslash, n, b; the content and the nickname are
                    // then XML-escaped before being handed to the script.
                    req.content = req.content.replace("\n", "\\n");
                    if (user != null) jsCallBack.callback(TextUtil.escapeXml(req.content),
                            user.uid, TextUtil.escapeXml(user.nickName ),
                            user.headIcon, String.valueOf(req.commentId),user.gender);

                }
                // The cast requires the host context to be an Activity.
                KeyboardUtil.hideKeyboard((Activity) getContext());
                // bindListeners is called only on success, never on the 302 path.
                commentSection.bindListeners();
                Toast.makeText(getContext(), getContext().getString(R.string.game_commit_success),
                        Toast.LENGTH_SHORT).show();
            }
            break;
            case 302: {
                // For a StatusException its message is shown instead of the generic failure text,
                // and the inner break skips that text.
                if (msg.obj instanceof StatusException) {
                    String reason = ((StatusException)msg.obj).getMessage();
                    Toast.makeText(getContext(), reason, Toast.LENGTH_SHORT).show();
                    break;
                }
                Toast.makeText(getContext(), getContext().getString(R.string.game_commit_fail),
                        Toast.LENGTH_SHORT).show();
            }
            break;
            default:
                break;
        }
        return  super.handleMessage(msg);
    }
}
