/*
 * Login screen view that signs a user in with an account name and password, or through Sina Weibo
 * or QZone authorization using the Umeng social SDK. Both paths send a server login request. Its
 * callback posts a message to the view's handler, and handleMessage finishes the login. That step
 * saves the user, may log into the EaseMob chat service, clears the form, broadcasts a user-state
 * change and loads the followed-user and joined-group id lists. The view assumes its context is a
 * BaseActivity, whose progress dialog it shows and hides and whose activity results it forwards to
 * the SSO handlers. Scroll changes from the inner scroll view are passed on to an optional
 * ScrollCallback.
 */
package com.velnebex.guidemaster.page.section;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.dao.AccountDao;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.LoginByOtherRequest;
import com.velnebex.guidemaster.io.remote.promise.request.LoginRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UserFollowIdListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UserJoinGroupIdListRequest;
import com.velnebex.guidemaster.io.storage.FileHandle;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.page.ResetPwdPage;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.CustomScrollView;
import com.velnebex.guidemaster.ui.widget.IntPairCallback;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.velnebex.guidemaster.util.Md5Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements IntPairCallback so the CustomScrollView can report scroll value pairs to it, and
 * VerticalScrollSource so a container can register to receive them.
 */
public class LoginSection extends BaseView implements VerticalScrollSource,
        IntPairCallback {

    /**
     * One Umeng service is shared by OAuth authorization, platform-info lookup and OAuth removal;
     * the SSO handlers configured on it in initViews also receive the activity results.
     */
    private UMSocialService socialService;
    /**
     * Application singleton, used here for the current user, shared preferences and the unread
     * message total.
     */
    GuideMasterApp app;
    private AccountDao userDao;
    /**
     * Null until setOnVerticalScrolledListener is called; onPair skips forwarding while it is
     * null.
     */
    private ScrollCallback scrollListener;
    /**
     * Package-visible; both fields are cleared after every successful login, whichever path
     * produced it.
     */
    EditText accountEdit, passwordEdit;
    private Button loginButton;
    private LinearLayout emailLinear;

    /**
     * Both constructors inflate main_login through BaseView and then wire the views, so the layout
     * must contain every id looked up in initViews.
     */
    public LoginSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.main_login);
        initViews();
    }

    public LoginSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.layout.main_login, defStyle);
        initViews();
    }

    /**
     * Must run after inflation. It requires the context to be an Activity that is also a
     * BaseActivity, because the QZone handler and the result listener cast it; any other host
     * fails with a ClassCastException.
     */
    private void initViews() {
        app = GuideMasterApp.getInstance();
        userDao = app.getDbManager().getAccountDao();
        CustomScrollView scrollView = (CustomScrollView) findViewById(R.id.scroll_view);
        // Registers this view as the scroll callback so onPair receives the scroll changes.
        scrollView.setScrollViewListener(this);
        findViewById(R.id.weibo_login_button).setOnClickListener(this);
        findViewById(R.id.qq_login_button).setOnClickListener(this);
        findViewById(R.id.forget_pwd_text).setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        // The email row acts as the registration entry handled in onClick.
        emailLinear = (LinearLayout) findViewById(R.id.email_linear);
        emailLinear.setOnClickListener(this);
        accountEdit = (EditText) findViewById(R.id.account_name);
        // Highlights the enclosing row rather than the field itself; the field's parent must be a
        // LinearLayout or the cast fails.
        accountEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((LinearLayout) v.getParent())
                            .setBackgroundResource(R.drawable.bg_edittext_focused);
                } else {
                    ((LinearLayout) v.getParent())
                            .setBackgroundResource(R.drawable.bg_edittext_normal);
                }
            }
        });
        passwordEdit = (EditText) findViewById(R.id.password_editText);
        passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus gained on the password field is also reported as an analytics event with
                // type set to password before the row is highlighted.
                if (hasFocus) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("type", "password");
                    MobclickAgent.onEvent(getContext(), "login_mugi", map);
                    ((LinearLayout) v.getParent())
                            .setBackgroundResource(R.drawable.bg_edittext_focused);
                } else {
                    ((LinearLayout) v.getParent())
                            .setBackgroundResource(R.drawable.bg_edittext_normal);
                }
            }
        });

        // The QZone handler is built from the app_id and app_key resources; registering it and the
        // Sina handler on the config lets getSsoHandler find them later by request code.
        socialService = UMServiceFactory.getUMSocialService(
                "com.umeng.share", RequestType.SOCIAL);
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(
                (Activity) getContext(),
                getResources().getString(R.string.app_id),
                getResources().getString(R.string.app_key));
        socialService.getConfig().setSsoHandler(qZoneSsoHandler);
        socialService.getConfig().setSsoHandler(new SinaSsoHandler());
        ((BaseActivity) ((Activity) getContext())).setResultListener(new BaseActivity.ResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                // Activity results arrive through BaseActivity and are handed to the SSO handler
                // registered for that request code, so Umeng can finish an authorization started
                // by doOauthVerify; results with no matching handler are ignored.
                UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
                if(ssoHandler != null){
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
            }
        });
    }

    /**
     * Entry point for the Weibo and QQ buttons. A platform whose token is still valid skips OAuth.
     * Otherwise doOauthVerify runs under a silent progress dialog, and a completed bundle carrying
     * a non-empty uid continues into loginWithPlatform.
     */
    private void authorizePlatform(final SHARE_MEDIA platform) {
        // 已经授权,则直接进行登录
        if (OauthHelper.isAuthenticatedAndTokenNotExpired(getContext(),platform)) {
            Toast.makeText(getContext(),
                    GuideMasterApp.getInstance()
                            .getResources().getString(R.string.account_authorized), Toast.LENGTH_SHORT)
                    .show();
            // The toast shows first; loginWithPlatform then checks the token again on its own.
            loginWithPlatform(platform);
        } else {
            ((BaseActivity)getContext()).showDownloadProgressSilently(true);
            socialService.doOauthVerify(getContext(), platform,
                    new SocializeListeners.UMAuthListener() {

                        @Override
                        public void onStart(SHARE_MEDIA platform) {

                        }

                        @Override
                        public void onError(SocializeException e,
                                            SHARE_MEDIA platform) {
                            showLoginFailure();
                        }

                        @Override
                        public void onComplete(Bundle value, SHARE_MEDIA media) {
                            // Authorization counts as successful only when the bundle exists and
                            // holds a non-empty uid; a null bundle or an empty uid is handled like
                            // an error.
                            if (value != null
                                    && !TextUtils.isEmpty(value.getString("uid"))) {
                                Toast.makeText(
                                        getContext(),
                                        getStringRes(R.string.account_authorize_success),
                                        Toast.LENGTH_SHORT).show();
                                loginWithPlatform(platform);
                            } else {
                                Toast.makeText(
                                        getContext(),
                                        getStringRes(R.string.account_authorize_fail),
                                        Toast.LENGTH_SHORT).show();
                                showLoginFailure();
                            }
                        }

                        // Cancelling only hides the progress dialog, with no failure toast.
                        @Override
                        public void onCancel(SHARE_MEDIA platform) {
                            ((BaseActivity)getContext()).hideProgressDialog();
                        }
                    });
        }
    }

    /**
     * Shared failure exit for the social path: it shows the login-failed toast and hides the
     * progress dialog, and every failed branch relies on it to dismiss that dialog.
     */
    private void showLoginFailure() {
        Toast.makeText(
                getContext(),
                GuideMasterApp.getInstance()
                        .getResources().getString(R.string.account_login_fail),
                Toast.LENGTH_SHORT).show();
        ((BaseActivity)getContext()).hideProgressDialog();
    }



    @Override
    public void onPair(int firstValue, int secondValue) {
        if (scrollListener != null) {
            scrollListener.onScrollChanged(firstValue, secondValue);
        }
    }

    /**
     * Public, so it can be called for an already authorized platform; it rechecks the token itself
     * and fails with a not-authorized toast when the token has expired.
     */
    public void loginWithPlatform(final SHARE_MEDIA platform) {
        // 已经授权,则直接进行登录

        if (OauthHelper.isAuthenticatedAndTokenNotExpired(getContext(),platform)) {
            socialService.getPlatformInfo(getContext(), platform,
                    new SocializeListeners.UMDataListener() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int status,
                                               Map<String, Object> info) {
                            // Requires a 200 status and a non-null info map; the whole map and the
                            // platform's name are sent in the third-party login request.
                            if (status == 200 && info != null) {
                                LoginByOtherRequest request = new LoginByOtherRequest();
                                request.typedParam().setPlatformInfo(info);
                                request.typedParam().setPlatformName(
                                        platform.toString());
                                // The callback does not handle the result itself. It posts
                                // successWhat or failureWhat to the handler, so password and
                                // platform logins finish in the same handleMessage code.
                                request.send(new Callback() {

                                    @Override
                                    public void onSuccess(BasePojo pojo) {
                                        UserPojo userPojo = (UserPojo) pojo;
                                        Message msg = new Message();
                                        msg.what = successWhat;
                                        msg.obj = userPojo;
                                        handler.sendMessage(msg);

                                    }

                                    @Override
                                    public void onError(Exception ex) {
                                        Message msg = new Message();
                                        msg.what = failureWhat;
                                        msg.obj = ex;
                                        handler.sendMessage(msg);
                                    }
                                });
                            } else {
                                // When the info could not be fetched, a token that still passes
                                // the check is deleted so the next attempt runs a fresh
                                // authorization. In either case the user is asked to bind again,
                                // and the failure path hides the progress dialog.
                                if (!OauthHelper.isAuthenticatedAndTokenNotExpired(
                                        getContext(), platform)) {
                                    Toast.makeText(
                                            getContext(),
                                            GuideMasterApp.getInstance().getResources()
                                                    .getString(R.string.account_not_authorized),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // The deletion listener is empty, so the outcome of the
                                    // removal is never checked.
                                    socialService.deleteOauth(getContext(),
                                            platform, new SocializeListeners.SocializeClientListener() {

                                                @Override
                                                public void onStart() {

                                                }

                                                @Override
                                                public void onComplete(
                                                        int status, SocializeEntity entity) {

                                                }
                                            });
                                }
                                Toast.makeText(
                                        getContext(),
                                        getStringRes(R.string.account_need_bind_again),
                                        Toast.LENGTH_SHORT).show();
                                showLoginFailure();
                            }

                        }
                    });
        } else {
            Toast.makeText(getContext(),
                    GuideMasterApp.getInstance()
                            .getResources().getString(R.string.account_not_authorized), Toast.LENGTH_SHORT)
                    .show();
            showLoginFailure();
        }

    }

    /**
     * Message codes read by handleMessage; the login callbacks post one of them with the UserPojo
     * or the exception in obj.
     */
    private final int successWhat = 2;
    private final int failureWhat = 3;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case successWhat:
                final UserPojo userPojo = (UserPojo) msg.obj;
                // Only when saveUser returns true is the stored head image file for this uid
                // deleted.
                if (AvatarHelper.saveUser(userPojo)) {
                    FileHandle head = FileStore
                            .getHeadImage(String.valueOf(userPojo.uid));
                    if (head.exists) {
                        File headFile = new File(head.path);
                        headFile.delete();
                    }

                }
                final String currentName = app.getCurrentUser() != null ? app
                        .getCurrentUser().accountName : null;
                // The chat login uses the uid as the user name and needs a non-empty hxPassword;
                // users without one go straight to the else branch.
                if (msg.arg1 == 0 && !TextUtils.isEmpty(userPojo.hxPassword)) {
                    EMChatManager
                            .getInstance()
                            .login(String.valueOf(userPojo.uid), userPojo.hxPassword,
                                    new EMCallBack() {

                                        @Override
                                        public void onProgress(int progress,
                                                               String status) {
                                        }

                                        @Override
                                        public void onError(int error, String message) {
                                            // Setting arg1 to 1 keeps the re-posted message from
                                            // starting a second chat login.
                                            Message msg = new Message();
                                            msg.what = successWhat;
                                            msg.arg1 = 1;
                                            msg.obj = userPojo;
                                            handler.sendMessage(msg);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            // Records the chat login in preferences, then loads
                                            // the conversations; the new-messages broadcast is
                                            // sent only when the unread total is above zero after
                                            // loading.
                                            app.getPrefs()
                                                    .edit()
                                                    .putBoolean("is_login_hx", true)
                                                    .commit();
                                            EMChatManager.getInstance().loadAllConversations();
                                            if (app.getTotalUnreadCount() > 0) {
                                                LocalBroadcastManager.getInstance(getContext())
                                                        .sendBroadcast(new Intent("local.MYNEWS_CHANGE_ACTION"));
                                            }
                                            // View, toast and dialog work is posted to the handler
                                            // rather than run directly inside the chat callback.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((BaseActivity) getContext())
                                                            .hideProgressDialog();
                                                    Toast.makeText(
                                                            getContext(),
                                                            getStringRes(R.string.account_login_success),
                                                            Toast.LENGTH_SHORT).show();
                                                    accountEdit.getText().clear();
                                                    passwordEdit.getText().clear();
                                                    LocalBroadcastManager
                                                            .getInstance(getContext())
                                                            .sendBroadcast(
                                                                    new Intent("local.USER_STATE_CHANGE_ACTION"));
                                                }
                                            });
                                            // The follow and group id lists load in parallel. On
                                            // success each one replaces the app's stored set and
                                            // reports to loadListener, which broadcasts completion
                                            // only after both have succeeded.
                                            new UserFollowIdListRequest().send(
                                                    new Callback() {
                                                        @Override
                                                        public void onSuccess(BasePojo pojo) {
                                                            PagedResult userIds = (PagedResult) pojo;
                                                            GuideMasterApp.getInstance().clearFollowUsers();
                                                            GuideMasterApp.getInstance().addFollowUsers(userIds.list);
                                                            if (loadListener != null) {
                                                                loadListener.onEnabled();
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Exception ex) {
                                                            if (loadListener != null) {
                                                                loadListener.onDisabled();
                                                            }
                                                        }
                                                    });
                                            new UserJoinGroupIdListRequest().send(
                                                    new Callback() {
                                                        @Override
                                                        public void onSuccess(BasePojo pojo) {
                                                            PagedResult groupIds = (PagedResult) pojo;
                                                            GuideMasterApp.getInstance().clearFollowGroups();
                                                            GuideMasterApp.getInstance().addFollowGroups(groupIds.list);
                                                            if (loadListener != null) {
                                                                loadListener.onEnabled();
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Exception ex) {
                                                            if (loadListener != null) {
                                                                loadListener.onDisabled();
                                                            }

                                                        }
                                                    });
                                        }
                                    });
                } else {
                    // Without chat, the same UI completion and the same two id-list loads run as
                    // in the chat success branch, so a change to one branch has to be mirrored in
                    // the other to keep both logins consistent.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity) getContext())
                                    .hideProgressDialog();
                            Toast.makeText(
                                    getContext(),
                                    getStringRes(R.string.account_login_success),
                                    Toast.LENGTH_SHORT).show();
                            accountEdit.getText().clear();
                            passwordEdit.getText().clear();
                            LocalBroadcastManager
                                    .getInstance(getContext())
                                    .sendBroadcast(
                                            new Intent("local.USER_STATE_CHANGE_ACTION"));
                        }
                    });
                    new UserFollowIdListRequest().send(
                            new Callback() {
                                @Override
                                public void onSuccess(BasePojo pojo) {
                                    PagedResult userIds = (PagedResult) pojo;
                                    GuideMasterApp.getInstance().clearFollowUsers();
                                    GuideMasterApp.getInstance().addFollowUsers(userIds.list);
                                    if (loadListener != null) {
                                        loadListener.onEnabled();
                                    }
                                }

                                @Override
                                public void onError(Exception ex) {
                                    if (loadListener != null) {
                                        loadListener.onDisabled();
                                    }
                                }
                            });
                    new UserJoinGroupIdListRequest().send(
                            new Callback() {
                                @Override
                                public void onSuccess(BasePojo pojo) {
                                    PagedResult groupIds = (PagedResult) pojo;
                                    GuideMasterApp.getInstance().clearFollowGroups();
                                    GuideMasterApp.getInstance().addFollowGroups(groupIds.list);
                                    if (loadListener != null) {
                                        loadListener.onEnabled();
                                    }
                                }

                                @Override
                                public void onError(Exception ex) {
                                    if (loadListener != null) {
                                        loadListener.onDisabled();
                                    }

                                }
                            });
                }
                break;
            case failureWhat:
                // A StatusException shows its own message; any other exception type is reported
                // with the server-down text.
                Object errorObj = msg.obj;
                ((BaseActivity) getContext()).hideProgressDialog();
                // A new dialog is created for each failure; its close button only dismisses it.
                final AttentionDialog dialog = new AttentionDialog(getContext(), false);
                dialog.setTitleText(GuideMasterApp.getInstance()
                        .getResources()
                        .getString(R.string.account_login_fail).toString());
                if (errorObj instanceof StatusException) {
                    dialog.setContentText(((StatusException) errorObj)
                            .getMessage());
                } else {
                    dialog.setContentText(GuideMasterApp.getInstance().getResources()
                            .getString(R.string.state_server_is_down));
                }
                dialog.setCancelButton(GuideMasterApp.getInstance().getResources()
                        .getString(R.string.control_close).toString(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();

                    }
                });
                // The dialog is skipped when the activity is finishing, since a window cannot be
                // shown for an activity that is going away.
                if (!((Activity) getContext()).isFinishing()) {
                    dialog.show();
                }
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                MobclickAgent.onEvent(getContext(), "login_muji");
                // Validation stops at the first empty field, so only one error shows at a time:
                // the account name is checked before the password. An account of only spaces
                // passes this check because nothing is trimmed.
                if (TextUtils.isEmpty(accountEdit.getText())) {
                    accountEdit.setError(GuideMasterApp.getInstance().getResources()
                            .getString(R.string.error_account_null));
                } else if (passwordEdit.getText().toString().length() == 0) {
                    passwordEdit.setError(getResources().getString(R.string.error_password_null));
                } else {
                    ((BaseActivity) getContext()).showDownloadProgress(false);
                    LoginRequest request = new LoginRequest();
                    request.typedParam().setAccountName(
                            accountEdit.getText().toString());
                    // Only the MD5 of the password is sent; the account name goes exactly as
                    // typed.
                    request.typedParam().setPassword(
                            Md5Util.md5(passwordEdit.getText().toString()));
                    // Results go through the same handler messages as the platform login.
                    request.send(new Callback() {

                        @Override
                        public void onError(Exception ex) {
                            Message msg = new Message();
                            msg.what = failureWhat;
                            msg.obj = ex;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onSuccess(BasePojo pojo) {
                            UserPojo userPojo = (UserPojo) pojo;
                            Message msg = new Message();
                            msg.what = successWhat;
                            msg.obj = userPojo;
                            handler.sendMessage(msg);

                        }
                    });
                }
                break;
            case R.id.forget_pwd_text:
                MobclickAgent.onEvent(getContext(), "login_forgot");
                Context context = this.getContext();
                // Opens ResetPwdPage without a transition animation.
                Intent intent = new Intent(context, ResetPwdPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
                break;
            case R.id.weibo_login_button:
                MobclickAgent.onEvent(getContext(), "login_weibo");
                // Weibo maps to SHARE_MEDIA.SINA and QQ maps to SHARE_MEDIA.QZONE; both go through
                // authorizePlatform.
                this.authorizePlatform(SHARE_MEDIA.SINA);
                break;
            case R.id.qq_login_button:
                MobclickAgent.onEvent(getContext(), "login_qq");
                this.authorizePlatform(SHARE_MEDIA.QZONE);
                break;
            case R.id.email_linear:
                MobclickAgent.onEvent(getContext(), "login_register");
                // The email row starts registration through PageNavigator's phone verification,
                // called with argument 0.
                PageNavigator.openVerifyPhone(this.getContext(), 0);
                break;
        }
    }

    @Override
    public void setOnVerticalScrolledListener(ScrollCallback callback) {
        this.scrollListener = callback;
    }

    // Counts the two id-list loads; the conversation data is complete once both succeeded
    GuideMasterApp.StateCallback loadListener = new GuideMasterApp.StateCallback() {
        @Override
        public void onEnabled() {
            // The count resets to 0 when it reaches 2, so the next login can count again. Example:
            // the follow list succeeds (1), the group list succeeds (2), completion is broadcast
            // and the count returns to 0.
            pendingCount++;
            if (pendingCount == 2) {
                pendingCount = 0;
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent("local.CONVERSETION_COMPLETE_ACTION"));
            }
        }

        @Override
        public void onDisabled() {
            // Any single failed list load broadcasts the error action at once, without changing
            // pendingCount.
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("local.CONVERSETION_ERROR_ACTION"));
        }
    };
    /**
     * Read and written only by loadListener. It is declared after that field, which still works
     * because the anonymous class reaches it through the enclosing instance when called.
     */
    private int pendingCount = 0;
}
