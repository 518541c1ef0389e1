/*
 * Builds the personal zone panel from the main_my_zone layout. It binds the profile header and
 * menu rows, fills them from the logged-in user or from the account stored in the local database,
 * and routes row clicks to other pages, asking for login first on the post and follow rows.
 * Logging out sends a LogoutRequest whose callback posts a msgLogout message, and handleMessage
 * then clears third-party sessions, preferences and follow caches and rebinds the views. Avatar
 * results arrive through the same handleMessage, and scroll offsets from the scroll view go to any
 * listener set through setOnVerticalScrolledListener.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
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
import com.velnebex.guidemaster.page.MyAlbumPage;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.CustomScrollView;
import com.velnebex.guidemaster.ui.widget.IntPairCallback;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.utils.OauthHelper;

public class MyZoneSection extends BaseView implements VerticalScrollSource, IntPairCallback {
    private TextView recentText;
    private TextView myNoticeText;
    private TextView collectText;
    private TextView editPwdText;

    private RelativeLayout userInfoLayout;
    private LinearLayout infoLinear;
    private LinearLayout editInfoLinear;
    private LinearLayout myPostLinear;
    private RelativeLayout myFollowLinear;
    private View mynewsNoticeView;
    private LinearLayout myCollectLinear;
    private LinearLayout editPwdLinear;
    private LinearLayout logOutLinear;
    private LinearLayout myTopicLinear;
    private LinearLayout myAlbumLinear;

    private TextView userNameText;
    private ImageView userHead;
    private TextView moodText;
    private ImageView genderImage;
    private TextView flowerCountText;

    // tools
    private AccountDao userDao;
    /**
     * Shared app object; initViews sets it before refreshLoginState reads it.
     */
    GuideMasterApp app;
    private ScrollCallback verticalScrollListener;

    /**
     * Social service under the descriptor com.umeng.login, used here only to delete stored OAuth
     * grants on logout.
     */
    private UMSocialService socialService;

    /**
     * Records what the header last showed: bindUserInfo sets it true whenever it finds a user, and
     * refreshLoginState compares it with the app's login state.
     */
    private boolean loggedIn;


    /**
     * Handler message codes: 0 and 1 are avatar results, and 2 is a logout outcome whose arg1
     * holds codeLogoutSuccess or codeServerDown.
     */
    private final int msgLogout = 2;
    private final int msgHeadImage = 1;
    private final int msgHeadDefault = 0;

    private final int codeLogoutSuccess = 5;
    private final int codeServerDown = 6;


    /**
     * Each constructor inflates main_my_zone and binds it in initViews.
     */
    public MyZoneSection(Context context) {
        super(context, R.layout.main_my_zone);
        initViews();
    }

    public MyZoneSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.main_my_zone);
        initViews();
    }

    public MyZoneSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.layout.main_my_zone, defStyle);
        initViews();
    }

    /**
     * Removes a platform's OAuth grant only when one is present and not expired; the listener
     * ignores the result, so a failed delete goes unnoticed.
     */
    private void deleteOauthFor(final SHARE_MEDIA share_media) {
        if (OauthHelper.isAuthenticatedAndTokenNotExpired(getContext(), share_media)) {
            socialService.deleteOauth(getContext(), share_media, new SocializeListeners.SocializeClientListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(int status, SocializeEntity entity) {
                }
            });
        }
    }

    private void initViews() {
        app = GuideMasterApp.getInstance();
        // The account DAO supplies the stored user when the app has no session.
        userDao = app.getDbManager().getAccountDao();

        socialService = UMServiceFactory.getUMSocialService("com.umeng.login", RequestType.SOCIAL);

        recentText = (TextView) findViewById(R.id.recent_text);
        myNoticeText = (TextView) findViewById(R.id.my_notice_text);
        collectText = (TextView) findViewById(R.id.collect_text);
        editPwdText = (TextView) findViewById(R.id.edit_pwd_text);

        userInfoLayout = (RelativeLayout) findViewById(R.id.user_info_layout);
        infoLinear = (LinearLayout) findViewById(R.id.info_linear);
        editInfoLinear=(LinearLayout) findViewById(R.id.edit_info_linear);
        myPostLinear = (LinearLayout) findViewById(R.id.my_post_linear);
        myFollowLinear = (RelativeLayout) findViewById(R.id.my_follow_linear);
        mynewsNoticeView = findViewById(R.id.mynews_notice_view);
        myCollectLinear = (LinearLayout) findViewById(R.id.my_collect_linear);
        editPwdLinear = (LinearLayout) findViewById(R.id.edit_pwd_linear);
        logOutLinear = (LinearLayout) findViewById(R.id.log_out_linear);

        userNameText = (TextView) findViewById(R.id.user_name);
        userHead = (ImageView) findViewById(R.id.user_head);
        moodText = (TextView) findViewById(R.id.mood_text);
        genderImage = (ImageView) findViewById(R.id.gender_image);
        flowerCountText = (TextView) findViewById(R.id.flower_count_text);
        myTopicLinear = (LinearLayout) findViewById(R.id.my_topic_linear);
        myAlbumLinear = (LinearLayout) findViewById(R.id.my_album_linear);

        CustomScrollView scrollView = (CustomScrollView) findViewById(R.id.scroll_view);
        // The scroll view reports its offsets to onPair, which forwards them.
        scrollView.setScrollViewListener(this);

        // Every row shares onClick below, which dispatches by view id.
        userInfoLayout.setOnClickListener(this);
        myPostLinear.setOnClickListener(this);
        myFollowLinear.setOnClickListener(this);
        myCollectLinear.setOnClickListener(this);
        editPwdLinear.setOnClickListener(this);
        logOutLinear.setOnClickListener(this);
        myTopicLinear.setOnClickListener(this);
        myAlbumLinear.setOnClickListener(this);
        editInfoLinear.setOnClickListener(this);

        // loggedIn starts false, so at construction the header is bound only if the app already
        // has a session.
        refreshLoginState();

    }

    /**
     * Rebinds in three of the four cases and does nothing only when neither the view nor the app
     * is logged in. In the first case loggedIn is cleared first, but bindUserInfo sets it true
     * again if the database still holds a user.
     */
    private void refreshLoginState() {
        if (loggedIn && !app.isLoggedIn()) {
            loggedIn = false;
            bindUserInfo();
        } else if (!loggedIn && app.isLoggedIn()) {

            bindUserInfo();
        } else if (loggedIn && app.isLoggedIn()) {
            bindUserInfo();
        }
    }

    private void bindUserInfo() {
        // Without a session, the account from the database becomes the app's current user,
        // possibly null.
        UserPojo user = null;
        if (app.isLoggedIn()) {
            user = app.getCurrentUser();
        } else {
            user = userDao.getCurrentUser();
            app.setCurrentUser(user);
        }
        // Nickname and mood are set only when non-null, so a missing value leaves the previous
        // text on screen.
        if (user != null) {
            loggedIn = true;
            if (user.nickName != null) {
                userNameText.setText(user.nickName);
            }
            if (user.mood != null) {
                moodText.setText(user.mood);
            }
            flowerCountText.setText(getContext().getString(R.string.account_flower_count,
                    user.flowerCount));
            // GENDER_OTHER and any value outside the two cases leave the gender image unchanged.
            if(user.gender != UserPojo.GENDER_OTHER){
                switch (user.gender) {
                    case UserPojo.GENDER_MALE:
                        genderImage.setImageResource(R.drawable.male_icon);
                        break;
                    case UserPojo.GENDER_FEMALE:
                        genderImage.setImageResource(R.drawable.female_icon);
                        break;
                }
            }

            // A new Handler wraps this section, and handleMessage treats codes 0 and 1 as avatar
            // results.
            AvatarHelper.loadCachedImage(user.uid, user.headIcon, new Handler(this));

        }

        // Row visibility and text colors follow app.isLoggedIn(), not whether a user was found, so
        // a stored user can fill the header while the info and logout rows stay hidden.
        if (app.isLoggedIn()) {
            infoLinear.setVisibility(View.VISIBLE);
            logOutLinear.setVisibility(View.VISIBLE);

            recentText.setTextColor(getResources().getColor(R.color.my_zone_text_color));
            myNoticeText.setTextColor(getResources().getColor(R.color.my_zone_text_color));
            collectText.setTextColor(getResources().getColor(R.color.my_zone_text_color));
            editPwdText.setTextColor(getResources().getColor(R.color.my_zone_text_color));

        } else {
            infoLinear.setVisibility(View.GONE);

            logOutLinear.setVisibility(View.GONE);

            userHead.setImageResource(R.drawable.user_default_pic);

            recentText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
            myNoticeText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
            collectText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
            editPwdText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
        }
    }

    /**
     * Receives the scroll view's offsets; nothing is forwarded until a listener is set.
     */
    @Override
    public void onPair(int x, int y) {
        if (verticalScrollListener != null) {
            verticalScrollListener.onScrollChanged(x, y);
        }
    }

    // head image loading + user account logout
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case msgHeadDefault:
                // The avatar file is missing, so the default picture is shown instead.
                userHead.setImageResource(R.drawable.user_default_pic);
                break;
            case msgHeadImage:
                if (msg.obj != null) {
                    userHead.setImageBitmap((Bitmap) msg.obj);
                }
                break;
            // The progress dialog opened by the logout click is closed for both outcomes; the cast
            // requires the host to be a BaseActivity. An arg1 outside the two codes does nothing
            // more.
            case msgLogout:
                ((BaseActivity)getContext()).hideProgressDialog();
                switch (msg.arg1) {
                    case codeLogoutSuccess:
                        // Drops any stored SINA and QZONE OAuth grants.
                        deleteOauthFor(SHARE_MEDIA.SINA);
                        deleteOauthFor(SHARE_MEDIA.QZONE);

                        // app.logout() ran before this message was posted, so the views are
                        // rebound in the logged-out state.
                        refreshLoginState();
                        // notify listeners of the login state change
                        Intent intent = new Intent("local.USER_STATE_CHANGE_ACTION");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        // The chat session is ended only if it is connected, while is_login_hx is
                        // cleared either way.
                        if (EMChatManager.getInstance().isConnected()) {
                            EMChatManager.getInstance().logout();
                        }
                        app.getPrefs().edit().putBoolean("is_login_hx", false).commit();
                        Toast.makeText(getContext(), getResources().getText(R.string.account_logout_success),
                                Toast.LENGTH_SHORT).show();
                        // pref_is_first_in_user_follow is set back to true, and the cached follow
                        // users and groups are cleared.
                        app.getPrefs().edit().putBoolean("pref_is_first_in_user_follow", true).commit();
                        app.clearFollowUsers();
                        app.clearFollowGroups();
                        break;
                    // A failed request ends here with a server-down toast, and the views keep
                    // their logged-in state.
                    case codeServerDown:
                        Toast.makeText(getContext(), getResources().getText(R.string.state_server_is_down), Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_info_layout:
                MobclickAgent.onEvent(getContext(), "myzone_userinfo");
                // Opens the user home with the app's current user, without a login check.
                PageNavigator.openUserHome(getContext(), app.getCurrentUser());
                break;
            // Opens a web page built from the userTopics key; unlike the post and follow rows, it
            // does not ask for login first.
            case R.id.my_topic_linear:{
                String title = GuideMasterApp.getInstance().getResources().getString(R.string.page_title_my_topic);
                PageNavigator.openWebApp(getContext(), title, UriBuilder.buildUri(getContext(), "userTopics"));
            }
            break;
            case R.id.my_post_linear: {
                // A true result from showLoginDialogIfNeeded means login is needed, so the page
                // opens only on false.
                if(!PageNavigator.showLoginDialogIfNeeded(getContext())){
                    String title = GuideMasterApp.getInstance().getResources().getString(R.string.page_title_my_post);
                    PageNavigator.openWebApp(getContext(), title, UriBuilder.buildUri(getContext(), "userPoster"));
                }else{
                    break;
                }
            }
            break;
            case R.id.my_follow_linear:
                if(!PageNavigator.showLoginDialogIfNeeded(getContext())){
                    MobclickAgent.onEvent(getContext(), "myzone_follow");
                    PageNavigator.openUserFollow(getContext(), app.getCurrentUser().uid);
                }else{
                    break;
                }
                break;
            // Starts MyAlbumPage directly, with no transition animation and no login check.
            case R.id.my_album_linear: {
                Context context = getContext();
                Intent intent = new Intent(context, MyAlbumPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            }
            break;
            case R.id.my_collect_linear:
                MobclickAgent.onEvent(getContext(), "myzone_collect");

                PageNavigator.openMyCollect(getContext());
                break;
            
            case R.id.edit_info_linear:
            	PageNavigator.openMyEdit(getContext());
            	break;
            	
            case R.id.edit_pwd_linear:
                MobclickAgent.onEvent(getContext(), "myzone_reset");
                PageNavigator.openMyEditPassword(getContext());
                break;
            case R.id.log_out_linear:
                // Shows a progress indicator and sends the logout request; each outcome is posted
                // as msgLogout through the handler, so the UI work runs in handleMessage on the
                // handler's thread.
                MobclickAgent.onEvent(getContext(), "myzone_quit");
                ((BaseActivity)getContext()).showDownloadProgress(false);
                new LogoutRequest().send(new Callback() {
                    @Override
                    public void onSuccess(BasePojo pojo) {
                        app.logout();
                        Message msg = new Message();
                        msg.what = msgLogout;
                        msg.arg1 = codeLogoutSuccess;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onError(Exception e) {
                        Message msg = new Message();
                        msg.what = msgLogout;
                        msg.arg1 = codeServerDown;
                        handler.sendMessage(msg);
                        // Only the error message is logged here; the failure toast is shown from
                        // handleMessage.
                        CrashLogger.logError("logout account server error:" + e.getMessage());
                    }
                });
                break;

        }
    }

    @Override
    public void setOnVerticalScrolledListener(ScrollCallback listener) {
        // Replaces any earlier listener; passing null stops the forwarding in onPair.
        this.verticalScrollListener = listener;
    }

}
