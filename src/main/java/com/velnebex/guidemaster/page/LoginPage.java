/*
 * Signs the user in, either with an account name and password or through OAuth on one of two
 * social platforms, and then closes the page. Every login path ends in a request whose callback
 * wraps the result in a Message tagged loginSuccessWhat or loginFailWhat and sends it to handler,
 * so handleMessage does all the follow-up work. On success handleMessage saves the user and tries
 * a chat login when the user has a chat password. It then fetches the followed-user and
 * joined-group ID lists, and loginCallback counts those two replies. The OAuth flow depends on
 * onActivityResult passing activity results back to the SSO handlers registered in onCreate.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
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
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.page.dialog.FindPasswordDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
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

public class LoginPage extends BaseActivity {

    private Button loginButton;
    EditText accountEdit, passwordEdit;
    LinearLayout emailLayout;
    GuideMasterApp app;
    AccountDao userDao;
    private FindPasswordDialog findPasswordDialog;

    UMSocialService socialService;
    /**
     * Message codes shared by password login, platform login and the chat-login retry;
     * handleMessage switches on them, so they must stay distinct.
     */
    private final int loginSuccessWhat = 2;
    private final int loginFailWhat = 3;

    /**
     * Counts onEnabled calls from the two list requests started after login. For example, the
     * follow list succeeds (1), then the group list succeeds (2), so it resets to 0 and the
     * completion broadcast goes out once.
     */
    private int loginCount = 0;

    /**
     * One instance is handed to both the follow-list and the group-list request, which is why
     * onEnabled waits for a second call before reporting completion.
     */
    GuideMasterApp.StateCallback loginCallback = new GuideMasterApp.StateCallback() {

        @Override
        public void onEnabled() {
            loginCount++;
            if (loginCount == 2) {
                loginCount = 0;
                LocalBroadcastManager.getInstance(LoginPage.this).sendBroadcast(
                        new Intent("local.CONVERSETION_COMPLETE_ACTION"));
            }
        }

        @Override
        public void onDisabled() {
            // Either list request failing sends the error broadcast at once, without waiting for
            // the other request and without touching loginCount.
            LocalBroadcastManager.getInstance(LoginPage.this).sendBroadcast(
                    new Intent("local.CONVERSETION_ERROR_ACTION"));
        }
    };

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        // Lets another page close this one by sending local.CLOSE_PAGE_ACTION; it only arrives
        // because onCreate registers that action.
        if (intent.getAction().equals("local.CLOSE_PAGE_ACTION")) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the page from main_login, with the login title and a back icon whose button
        // reaches onClick as first_mixed_btn.
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources()
                .getString(R.string.page_title_login), R.layout.main_login,
                new int[] { R.drawable.go_back_selector });
        app = GuideMasterApp.getInstance();
        registerUiReceiver("local.CLOSE_PAGE_ACTION");
        userDao = app.getDbManager().getAccountDao();

        findViewById(R.id.weibo_login_button).setOnClickListener(this);
        findViewById(R.id.qq_login_button).setOnClickListener(this);
        findViewById(R.id.forget_pwd_text).setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this); 
        emailLayout = (LinearLayout) findViewById(R.id.email_linear);
        emailLayout.setOnClickListener(this);

        accountEdit = (EditText) findViewById(R.id.account_name);
        // Swaps the background of the field's parent between focused and normal states; the cast
        // requires each edit field to sit directly inside a LinearLayout.
        accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    ((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.bg_edittext_focused);
                }else{
                    ((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.bg_edittext_normal);
                }
            }
        });
        passwordEdit = (EditText) findViewById(R.id.password_editText);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Also records an analytics event tagged type=password every time the password
                    // field gains focus.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("type", "password");
                    MobclickAgent.onEvent(LoginPage.this, "login_mugi", map);
                    ((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.bg_edittext_focused);
                }else{
                    ((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.bg_edittext_normal);
                }
            }
        });

        // The SSO handlers must be registered here, before authorizeWithPlatform runs, because
        // onActivityResult looks them up by request code to finish authorization.
        socialService = UMServiceFactory.getUMSocialService("com.umeng.share",
                RequestType.SOCIAL);
        socialService.getConfig().setSsoHandler(
                new QZoneSsoHandler(this, getString(R.string.app_id), getString(R.string.app_key)));
        socialService.getConfig().setSsoHandler(new SinaSsoHandler());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the activity result to whichever registered SSO handler matches requestCode;
        // results that match no handler are ignored.
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (findPasswordDialog != null) {
            findPasswordDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.first_mixed_btn:
            finish();
            break;
        case R.id.login_btn:
            MobclickAgent.onEvent(this, "login_muji");
            // An empty account or an empty password only marks the field with an error, and no
            // request is sent; the account check runs first, so at most one field shows an error
            // at a time.
            if (TextUtils.isEmpty(accountEdit.getText())) {
                accountEdit.setError(GuideMasterApp.getInstance().getResources()
                .getString(R.string.error_account_null));
            } else if (passwordEdit.getText().toString().length() == 0) {
                passwordEdit.setError(getString(R.string.error_password_null));
            } else {
                // asynchronous login
                showDownloadProgress(false);
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.typedParam().setAccountName(accountEdit.getText().toString());
                // The server receives the Md5Util.md5 result of the typed password, not the typed
                // text.
                loginRequest.typedParam().setPassword(Md5Util.md5(passwordEdit.getText().toString()));
                // The callback does no UI work itself; it forwards the user or the exception as a
                // Message so that handleMessage handles both outcomes in one place.
                loginRequest.send(new Callback() {

                    @Override
                    public void onSuccess(BasePojo res) {
                        UserPojo user = (UserPojo) res;
                        Message msg = new Message();
                        msg.what = loginSuccessWhat;
                        msg.obj = user;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onError(Exception e) {
                        Message msg = new Message();
                        msg.what = loginFailWhat;
                        msg.obj = e;
                        handler.sendMessage(msg);
                    }

                });
            }
            break;
        case R.id.forget_pwd_text:
            MobclickAgent.onEvent(this, "login_forgot");
            Intent intent = new Intent(LoginPage.this, ResetPwdPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            break;
        case R.id.weibo_login_button:
            MobclickAgent.onEvent(this, "login_weibo");
            authorizeWithPlatform(SHARE_MEDIA.SINA);
            break;
        case R.id.qq_login_button:
            MobclickAgent.onEvent(this, "login_qq");
            authorizeWithPlatform(SHARE_MEDIA.QZONE);
            break;
        case R.id.email_linear:
            MobclickAgent.onEvent(this, "login_register");
            PageNavigator.openVerifyPhone(this, 0);
            break;
        default:
            break;
        }
    }

    /**
     * Skips the OAuth exchange when a non-expired token for this platform already exists and goes
     * straight to loginWithPlatform. Otherwise it runs OAuth first, and every failure or cancel
     * path hides the progress dialog it opened.
     */
    private void authorizeWithPlatform(final SHARE_MEDIA platform) {

        if (OauthHelper.isAuthenticatedAndTokenNotExpired(this, platform)) {
            Toast.makeText(LoginPage.this, getText(R.string.account_authorized),
                    Toast.LENGTH_SHORT).show();
            loginWithPlatform(platform);
        } else {
            showDownloadProgressSilently(true);

            socialService.doOauthVerify(LoginPage.this, platform, new SocializeListeners.UMAuthListener() {

                @Override
                public void onStart(SHARE_MEDIA arg0) {

                }

                @Override
                public void onError(SocializeException e, SHARE_MEDIA arg1) {
                    Toast.makeText(LoginPage.this, getText(R.string.account_login_fail),
                            Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                }

                @Override
                public void onComplete(Bundle value, SHARE_MEDIA media) {
                    // Authorization counts as successful only when the returned bundle carries a
                    // non-empty uid; a null bundle or a missing uid takes the failure path.
                    if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                        Toast.makeText(LoginPage.this, getText(R.string.account_authorize_success),
                                Toast.LENGTH_SHORT).show();
                        loginWithPlatform(platform);
                    } else {
                        Toast
                                .makeText(LoginPage.this, getText(R.string.account_authorize_fail),
                                        Toast.LENGTH_SHORT).show();
                        Toast.makeText(LoginPage.this, getText(R.string.account_login_fail),
                                Toast.LENGTH_SHORT).show();
                        hideProgressDialog();
                    }
                }

                @Override
                public void onCancel(SHARE_MEDIA arg0) {
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Checks the token again, since this is also reached directly after authorization. With a
     * valid token it fetches the platform profile and sends it, together with the platform name,
     * in a LoginByOtherRequest. A missing token shows not-authorized and login-fail toasts and
     * hides the progress dialog.
     */
    public void loginWithPlatform(final SHARE_MEDIA platform) {
        if(OauthHelper.isAuthenticatedAndTokenNotExpired(this, platform)){
        socialService.getPlatformInfo(this, platform, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                // Only status 200 with a non-null info map counts as a usable profile; anything
                // else takes the failure branch below.
                if (status == 200 && info != null) {
                    LoginByOtherRequest alor = new LoginByOtherRequest();
                    alor.typedParam().setPlatformInfo(info);
                    alor.typedParam().setPlatformName(platform.toString());
                    alor.send(new Callback() {

                        @Override
                        public void onSuccess(BasePojo res) {
                            UserPojo user = (UserPojo) res;
                            Message msg = new Message();
                            msg.what = loginSuccessWhat;
                            msg.obj = user;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onError(Exception e) {
                            Message msg = new Message();
                            msg.what = loginFailWhat;
                            msg.obj = e;
                            handler.sendMessage(msg);
                        }
                    });
                } else {
                    // If the token has become invalid, the user is told it is not authorized. If
                    // the token still looks valid but the profile fetch failed, the stored
                    // authorization is deleted, so the next attempt runs OAuth again. Both cases
                    // then ask the user to bind again.
                    if (!OauthHelper.isAuthenticatedAndTokenNotExpired(LoginPage.this, platform)) {
                        Toast.makeText(LoginPage.this, getText(R.string.account_not_authorized),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        socialService.deleteOauth(LoginPage.this, platform,
                                new SocializeListeners.SocializeClientListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onComplete(int status, SocializeEntity se) {
                                    }
                                });
                    }
                    Toast.makeText(LoginPage.this, getText(R.string.account_need_bind_again),
                            Toast.LENGTH_SHORT).show();
                    Toast.makeText(LoginPage.this, getText(R.string.account_login_fail),
                            Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                }
            }
        });
        }else{
            Toast.makeText(LoginPage.this, getText(R.string.account_not_authorized),
                    Toast.LENGTH_SHORT).show();
            Toast.makeText(LoginPage.this, getText(R.string.account_login_fail),
                    Toast.LENGTH_SHORT).show();
            hideProgressDialog();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Both login paths arrive here. loginSuccessWhat carries a UserPojo in obj, and
        // loginFailWhat carries the exception from the request.
        switch (msg.what) {
            case loginSuccessWhat:
                Object obj = msg.obj;
                hideProgressDialog();
                UserPojo user = (UserPojo) obj;
                // When AvatarHelper.saveUser returns true, any head-image file already stored for
                // this uid is deleted.
                if (AvatarHelper.saveUser(user)) {
                    FileHandle fh = FileStore.getHeadImage(String.valueOf(user.uid));
                    if (fh.exists) {
                        File src = new File(fh.path);
                        src.delete();
                    }
                }
                // The user-state broadcast goes out as soon as the user is saved, before the chat
                // login, and again when the success toast is shown.
                LocalBroadcastManager.getInstance(LoginPage.this).sendBroadcast(
                        new Intent("local.USER_STATE_CHANGE_ACTION"));

                String lastAccountName = "";
                if (app.getCurrentUser() != null) {
                    lastAccountName = app.getCurrentUser().accountName;
                }

                // arg1 is 0 on a fresh Message, so this marks a first attempt with a chat
                // password. If the chat login fails, the message is re-sent with arg1 = 1 and
                // lands in the else branch, which finishes the app login without chat. In that
                // case the user is saved and broadcast a second time.
                if (msg.arg1 == 0 && !TextUtils.isEmpty(user.hxPassword)) {

                    EMChatManager.getInstance().login(String.valueOf(user.uid), user.hxPassword,
                            new EMCallBack() { //回调
                                @Override
                                public void onSuccess() {
                                    // Records in preferences that the chat login succeeded, then
                                    // loads conversations so the unread count checked next is
                                    // current.
                                    app.getPrefs().edit().putBoolean("is_login_hx", true).commit();
                                    EMChatManager.getInstance().loadAllConversations();
                                    if (app.getTotalUnreadCount() > 0) {
                                        LocalBroadcastManager.getInstance(LoginPage.this)
                                        .sendBroadcast(new Intent("local.MYNEWS_CHANGE_ACTION"));
                                    }
                                    // The UI steps (hide the dialog, show the toast, broadcast,
                                    // clear both fields) are posted to handler instead of running
                                    // directly inside the chat callback.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            Toast.makeText(
                                                    LoginPage.this,
                                                    GuideMasterApp.getInstance().getResources()
                                                            .getString(R.string.account_login_success),
                                                    Toast.LENGTH_SHORT).show();
                                            LocalBroadcastManager.getInstance(LoginPage.this)
                                                    .sendBroadcast(
                                                            new Intent("local.USER_STATE_CHANGE_ACTION"));
                                            accountEdit.getText().clear();
                                            passwordEdit.getText().clear();
                                        }
                                    });
                                    // App 用户中心用户关注信息和用户加入小组信息
                                    final GuideMasterApp.StateCallback followCallback = loginCallback;
                                    UserFollowIdListRequest ur = new UserFollowIdListRequest();
                                    ur.send(new Callback() {

                                        @Override
                                        public void onSuccess(BasePojo res) {
                                            PagedResult fm = (PagedResult) res;
                                            GuideMasterApp.getInstance().clearFollowUsers();
                                            GuideMasterApp.getInstance().addFollowUsers(fm.list);
                                            if (followCallback != null) {
                                                followCallback.onEnabled();
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e1) {
                                            if (followCallback != null) {
                                                followCallback.onDisabled();
                                            }
                                        }
                                    });
                                    final GuideMasterApp.StateCallback groupCallback = loginCallback;
                                    UserJoinGroupIdListRequest ugr = new UserJoinGroupIdListRequest();
                                    ugr.send(new Callback() {

                                        @Override
                                        public void onSuccess(BasePojo res) {
                                            PagedResult fm = (PagedResult) res;
                                            GuideMasterApp.getInstance().clearFollowGroups();
                                            GuideMasterApp.getInstance().addFollowGroups(fm.list);
                                            if (groupCallback != null) {
                                                groupCallback.onEnabled();
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e1) {
                                            if (groupCallback != null) {
                                                groupCallback.onDisabled();
                                            }
                                        }
                                    });
                                    // The page finishes without waiting for the list requests.
                                    // Their callbacks still use loginCallback, which broadcasts
                                    // through LoginPage.this.
                                    LoginPage.this.finish();

                                }

                                @Override
                                public void onProgress(int progress, String status) {
                                }

                                @Override
                                public void onError(int code, final String message) {
                                    // A chat-login failure does not fail the app login; it reuses
                                    // loginSuccessWhat with arg1 = 1 to take the non-chat path.
                                    Message retry = new Message();
                                    retry.what = loginSuccessWhat;
                                    retry.arg1 = 1;
                                    retry.obj = user;
                                    handler.sendMessage(retry);

                                }
                            });
                } else {
                    // Same completion steps as a successful chat login, minus the chat-specific
                    // preference and conversation loading. It is used when the user has no chat
                    // password or on the chat-login retry.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(
                                    LoginPage.this,
                                    GuideMasterApp.getInstance().getResources()
                                            .getString(R.string.account_login_success),
                                    Toast.LENGTH_SHORT).show();
                            LocalBroadcastManager.getInstance(LoginPage.this).sendBroadcast(
                                    new Intent("local.USER_STATE_CHANGE_ACTION"));
                            accountEdit.getText().clear();
                            passwordEdit.getText().clear();
                        }
                    });

                    // App 用户中心用户关注信息和用户加入小组信息
                    final GuideMasterApp.StateCallback followCallback = loginCallback;
                    UserFollowIdListRequest ur = new UserFollowIdListRequest();
                    ur.send(new Callback() {

                        @Override
                        public void onSuccess(BasePojo res) {
                            PagedResult fm = (PagedResult) res;
                            GuideMasterApp.getInstance().clearFollowUsers();
                            GuideMasterApp.getInstance().addFollowUsers(fm.list);
                            if (followCallback != null) {
                                followCallback.onEnabled();
                            }
                        }

                        @Override
                        public void onError(Exception e1) {
                            if (followCallback != null) {
                                followCallback.onDisabled();
                            }
                        }
                    });
                    final GuideMasterApp.StateCallback groupCallback = loginCallback;
                    UserJoinGroupIdListRequest ugr = new UserJoinGroupIdListRequest();
                    ugr.send(new Callback() {

                        @Override
                        public void onSuccess(BasePojo res) {
                            PagedResult fm = (PagedResult) res;
                            GuideMasterApp.getInstance().clearFollowGroups();
                            GuideMasterApp.getInstance().addFollowGroups(fm.list);
                            if (groupCallback != null) {
                                groupCallback.onEnabled();
                            }
                        }

                        @Override
                        public void onError(Exception e1) {
                            if (groupCallback != null) {
                                groupCallback.onDisabled();
                            }
                        }
                    });
                    finish();
                }
                break;
            case loginFailWhat:
                obj = msg.obj;
                hideProgressDialog();
                final AttentionDialog register_fail = new AttentionDialog(this, false);
                register_fail.setTitleText(getText(R.string.account_login_fail).toString());
                // A StatusException supplies its own message for the dialog; any other exception
                // is shown as the server being unavailable.
                if (obj instanceof StatusException) {
                    register_fail.setContentText(((StatusException) obj).getMessage());
                } else {
                    register_fail.setContentText(getString(R.string.state_server_is_down));
                }
                register_fail.setCancelButton(getText(R.string.control_close).toString(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                register_fail.dismiss();
                            }
                        });
                // Showing a dialog on a page that is already finishing is skipped.
                if(!isFinishing()){
                    register_fail.show();
                }
                break;
            default:
                break;
        }
        // Always returns false, whichever code was handled.
        return false;
    }
}
