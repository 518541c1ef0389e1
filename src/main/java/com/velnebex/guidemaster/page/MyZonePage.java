/*
 * Shows the current user's profile header (name, mood, flower count, gender icon and avatar) with
 * a menu of rows that open other pages, and runs logout. onCreate binds the views, routes every
 * row click to onClick, calls syncLoginState once and subscribes to local broadcasts, and a later
 * user-state broadcast runs syncLoginState again. Logout takes two steps: onClick sends a
 * LogoutRequest whose callback posts a MSG_LOGOUT message, and handleMessage then does the UI-side
 * cleanup. Avatar results reach the same handleMessage as head-loaded or head-missing messages.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.dao.AccountDao;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.LogoutRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.utils.OauthHelper;

public class MyZonePage extends BaseActivity {
    private RelativeLayout userInfoLayout;
    private RelativeLayout followLayout;
    private LinearLayout infoLayout;
    private LinearLayout editInfoLayout;
    private LinearLayout postLayout;
    private LinearLayout logOutLayout;
    private LinearLayout collectLayout;
    private LinearLayout editPwdLayout;
    private LinearLayout topicLayout;
    private LinearLayout albumLayout;
    private View newsNoticeView;
    private ImageView userHeadImage;
    private TextView userNameText;
    private TextView moodText;
    private ImageView genderIcon;
    private TextView flowerCountText;
    private TextView recentText;
    private TextView noticeText;
    private TextView collectText;
    private TextView editPwdText;

    /**
     * Umeng social service created in onCreate and used here only during logout, to delete the
     * Sina Weibo and QZone authorizations.
     */
    private UMSocialService socialService;
    /**
     * Message what-codes read by handleMessage: MSG_LOGOUT carries the logout outcome in arg1, and
     * the two head codes tell whether an avatar bitmap came back.
     */
    private static final int MSG_LOGOUT = 2;
    private static final int MSG_HEAD_LOADED = 1;
    private static final int MSG_HEAD_MISSING = 0;

    /**
     * Values for arg1 of a MSG_LOGOUT message, chosen by the LogoutRequest callback in onClick.
     */
    private static final int LOGOUT_OK = 5;
    private static final int LOGOUT_FAILED = 6;
    private AccountDao userDao;
    /**
     * The page's own record of whether it last showed a user; syncLoginState compares it with
     * app.isLoggedIn(), and refreshUserInfo sets it true whenever it finds a user.
     */
    private boolean loggedIn;
    GuideMasterApp app;

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_HEAD_MISSING:
                userHeadImage.setImageResource(R.drawable.user_default_pic);
                break;

            case MSG_HEAD_LOADED:
                // A head-loaded message with a null obj leaves the current picture unchanged.
                if (message.obj != null) {
                    userHeadImage.setImageBitmap((Bitmap) message.obj);
                }
                break;

            case MSG_LOGOUT:
                // The dialog is hidden before the outcome is checked, so it closes on success and
                // on failure alike.
                hideProgressDialog();
                switch (message.arg1) {
                    case LOGOUT_OK:
                        // Each provider's authorization is deleted only if it is authenticated
                        // with an unexpired token; the listeners ignore the result, so a failed
                        // deleteOauth does not stop the rest of the logout steps.
                        final SHARE_MEDIA media = SHARE_MEDIA.SINA;
                        if (OauthHelper.isAuthenticatedAndTokenNotExpired(this, media)) {
                            socialService.deleteOauth(this, media,
                                    new SocializeListeners.SocializeClientListener() {

                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onComplete(int status, SocializeEntity entity) {
                                        }
                                    }
                            );
                        }
                        final SHARE_MEDIA media1 = SHARE_MEDIA.QZONE;
                        if (OauthHelper.isAuthenticatedAndTokenNotExpired(this, media1)) {
                            socialService.deleteOauth(this, media1,
                                    new SocializeListeners.SocializeClientListener() {

                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onComplete(int status, SocializeEntity entity) {
                                        }
                                    }
                            );
                        }

                        // app.logout() ran in the request callback before this message was sent,
                        // so this compares loggedIn against the app's post-logout state and
                        // redraws the header.
                        syncLoginState();
                        
                        // Chat logout is attempted only while the chat connection is up.
                        if (EMChatManager.getInstance().isConnected()) {
                        	EMChatManager.getInstance().logout();
                       }
                        
                       // Each preference write is committed on its own and synchronously, before
                       // the page broadcasts and closes.
                       app.getPrefs().edit().putBoolean("is_login_hx",false).commit();
                       
                       app.getPrefs().edit().putBoolean("pref_is_first_in_user_follow",true).commit();
                       
                       // Clears the follow lists and unread counts the app holds in memory, so the
                       // next signed-in user starts from empty.
                       app.clearFollowUsers();
                       app.clearFollowGroups();
                       app.resetUnreadCounts();
                       
                       // Tells every local receiver of this action that the user state changed,
                       // then closes this page.
                       LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
                       Toast.makeText(this, getResources().getText(R.string.account_logout_success), Toast.LENGTH_SHORT).show();
                       finish();
                        break;

                    case LOGOUT_FAILED:
                        // On failure nothing is cleared and the page stays open; only a toast is
                        // shown.
                        Toast.makeText(this, getResources().getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
        return super.handleMessage(message);
    }

    /**
     * The header is refreshed whenever either side reports a logged-in user; only loggedIn false
     * with app false is skipped. Example: loggedIn true, app false gives loggedIn = false and then
     * a refresh, in which refreshUserInfo sets it true again if the local account table still
     * returns a user.
     */
    private void syncLoginState() {
        if (loggedIn && !app.isLoggedIn()) {
            loggedIn = false;
            refreshUserInfo();
        } else if (!loggedIn && app.isLoggedIn()) {
            refreshUserInfo();
        } else if (loggedIn && app.isLoggedIn()) {
            refreshUserInfo();
        }
    }

    /**
     * Takes the user from the app when logged in, otherwise from the local account table, and
     * stores that result (possibly null) back into the app. Row visibility and text colour depend
     * only on app.isLoggedIn(), not on whether a user was found.
     */
    private void refreshUserInfo() {
        UserPojo user;
        if (app.isLoggedIn()) {
            user = app.getCurrentUser();
        } else {
            user = userDao.getCurrentUser();
            app.setCurrentUser(user);
        }

        if (user != null) {
            loggedIn = true;
            // A null nickname or mood leaves the text shown before in place.
            if (user.nickName != null) {
                userNameText.setText(user.nickName);
            }
            if (user.mood != null) {
                moodText.setText(user.mood);
            }
            // The count is formatted through the string resource with flowerCount as its argument.
            flowerCountText.setText(getString(R.string.account_flower_count, user.flowerCount));

            // GENDER_OTHER, or any value not listed, leaves the gender icon unchanged.
            switch (user.gender) {
                case UserPojo.GENDER_OTHER:
                    break;

                case UserPojo.GENDER_MALE:
                    genderIcon.setImageResource(R.drawable.male_icon);
                    break;

                case UserPojo.GENDER_FEMALE:
                    genderIcon.setImageResource(R.drawable.female_icon);
                    break;
            }

            // The avatar is fetched asynchronously by uid; new Handler(this) uses this activity as
            // its callback, so results arrive in handleMessage on this thread.
            AvatarHelper.loadCachedImage(user.uid, user.headIcon, new Handler(this));
        }

        // Logged in shows the info and logout rows with black menu text; otherwise these rows are
        // hidden, the avatar is reset to the default and the text is faded.
        if (app.isLoggedIn()) {
            infoLayout.setVisibility(View.VISIBLE);
            logOutLayout.setVisibility(View.VISIBLE);

            recentText.setTextColor(getResources().getColor(R.color.black));
            noticeText.setTextColor(getResources().getColor(R.color.black));
            collectText.setTextColor(getResources().getColor(R.color.black));
            editPwdText.setTextColor(getResources().getColor(R.color.black));
        } else {
            infoLayout.setVisibility(View.GONE);
            logOutLayout.setVisibility(View.GONE);

            userHeadImage.setImageResource(R.drawable.user_default_pic);

            recentText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
            noticeText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
            collectText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
            editPwdText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app and userDao must be set before syncLoginState at the end of onCreate, which reads
        // both.
        this.app = GuideMasterApp.getInstance();
        userDao = app.getDbManager().getAccountDao();
        socialService = UMServiceFactory.getUMSocialService("com.umeng.login", RequestType.SOCIAL);
        // The title is the current user's nickname when logged in, otherwise the page's fixed
        // title.
        showPageWithLayoutId(
                app.isLoggedIn() ? app.getCurrentUser().nickName : GuideMasterApp.getInstance()
                        .getResources().getString(R.string.page_title_my_zone),
                R.layout.main_my_zone, new int[] {
                        R.drawable.go_back_selector, R.drawable.header_setting_icon_selector,
                        R.drawable.header_download_icon_selector
                });
        recentText = (TextView) findViewById(R.id.recent_text);
        noticeText = (TextView) findViewById(R.id.my_notice_text);
        collectText = (TextView) findViewById(R.id.collect_text);
        editPwdText = (TextView) findViewById(R.id.edit_pwd_text);
        userInfoLayout = (RelativeLayout) findViewById(R.id.user_info_layout);
        infoLayout = (LinearLayout) findViewById(R.id.info_linear);
        editInfoLayout = (LinearLayout) findViewById(R.id.edit_info_linear);
        postLayout = (LinearLayout) findViewById(R.id.my_post_linear);
        followLayout=(RelativeLayout)findViewById(R.id.my_follow_linear);
        newsNoticeView = findViewById(R.id.mynews_notice_view);
        collectLayout = (LinearLayout) findViewById(R.id.my_collect_linear);
        editPwdLayout = (LinearLayout) findViewById(R.id.edit_pwd_linear);
        logOutLayout = (LinearLayout) findViewById(R.id.log_out_linear);

        userNameText = (TextView) findViewById(R.id.user_name);
        userHeadImage = (ImageView) findViewById(R.id.user_head);
        moodText = (TextView) findViewById(R.id.mood_text);
        genderIcon = (ImageView) findViewById(R.id.gender_image);
        flowerCountText = (TextView) findViewById(R.id.flower_count_text);
        topicLayout = (LinearLayout) findViewById(R.id.my_topic_linear);
        albumLayout = (LinearLayout) findViewById(R.id.my_album_linear);

        // All rows send clicks to onClick, which tells them apart by view id.
        userInfoLayout.setOnClickListener(this);
        postLayout.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        editPwdLayout.setOnClickListener(this);
        logOutLayout.setOnClickListener(this);
        topicLayout.setOnClickListener(this);
        albumLayout.setOnClickListener(this);
        editInfoLayout.setOnClickListener(this);
        // Runs only after every view is bound, because refreshUserInfo writes to them.
        syncLoginState();
        registerUiReceiver("local.USER_STATE_CHANGE_ACTION");
        registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
        registerUiReceiver("local.CLEAN_GUIDE_ACTION");
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        if (intent.getAction().equals("local.USER_STATE_CHANGE_ACTION")) {
        	syncLoginState();
        }
        intent.getAction().equals("local.MYNEWS_CHANGE_ACTION");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The three mixed-button ids are handled together with the menu rows: the first closes
            // the page, and the others open settings or download management without a transition
            // animation.
            case R.id.first_mixed_btn:
                finish();
                break;

            case R.id.second_mixed_btn:
                MobclickAgent.onEvent(this, "headline_setting");
                Intent settingIntent = new Intent(this, SettingPage.class);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(settingIntent);
                break;

            case R.id.third_mixed_btn:
                MobclickAgent.onEvent(this, "headline_dmanage", "myzone");
                Intent downloadManageIntent = new Intent(
                        this, DownloadManagePage.class);
                downloadManageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(downloadManageIntent);
                break;

            case R.id.user_info_layout: {
                MobclickAgent.onEvent(this, "myzone_userinfo");
                // Opens the home page of app.getCurrentUser() without a login check.
                PageNavigator.openUserHome(this, app.getCurrentUser());
                break;
            }

            case R.id.my_topic_linear:
                PageNavigator.openWebApp(MyZonePage.this,
                        GuideMasterApp.getInstance().getResources().getString(R.string.page_title_my_topic), UriBuilder.buildUri(this, "userTopics"));
                break;

            case R.id.my_post_linear:
                // The page opens only when showLoginDialogIfNeeded returns false; when it returns
                // true, nothing else happens.
                if (!PageNavigator.showLoginDialogIfNeeded(this)) {
                    PageNavigator.openWebApp(MyZonePage.this,
                            GuideMasterApp.getInstance().getResources().getString(R.string.page_title_my_post), UriBuilder.buildUri(this, "userPoster"));
                }
                break;

            case R.id.my_follow_linear: {
                if (!PageNavigator.showLoginDialogIfNeeded(this)) {
                    MobclickAgent.onEvent(this, "myzone_follow");
                    // Reached only after the login check, so a current user is expected here for
                    // its uid.
                    PageNavigator.openUserFollow(this, app.getCurrentUser().uid);
                }
                break;
            }

            case R.id.my_album_linear:
                Intent albumIntent = new Intent(this, MyAlbumPage.class);
                albumIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(albumIntent);
                break;

            case R.id.my_collect_linear:
                MobclickAgent.onEvent(this, "myzone_collect");
                PageNavigator.openMyCollect(this);
                break;

            case R.id.edit_info_linear:
                PageNavigator.openMyEdit(this);
                break;

            case R.id.edit_pwd_linear:
                MobclickAgent.onEvent(this, "myzone_reset");
                PageNavigator.openMyEditPassword(this);
                break;

            case R.id.log_out_linear:
                MobclickAgent.onEvent(this, "myzone_quit");
                // Progress is shown before the request is sent.
                showDownloadProgress(false);


                // Both callbacks report through handler as MSG_LOGOUT messages, so the toasts,
                // cleanup and finish() run in handleMessage rather than in the callback.
                new LogoutRequest().send(new Callback<BasePojo>() {
                    @Override
                    public void onSuccess(BasePojo result) {
                        // app.logout() runs before the message is posted, so handleMessage already
                        // sees the app logged out.
                        app.logout();

                        Message message = new Message();
                        message.what = MSG_LOGOUT;
                        message.arg1 = LOGOUT_OK;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onError(Exception ex) {
                        Message message = new Message();
                        message.what = MSG_LOGOUT;
                        message.arg1 = LOGOUT_FAILED;
                        handler.sendMessage(message);
                        // The error is logged after the failure message has been posted, using
                        // only the exception's message text.
                        CrashLogger.logError("logout account server error:" + ex.getMessage());
                    }
                });
                break;
        }
    }

}
