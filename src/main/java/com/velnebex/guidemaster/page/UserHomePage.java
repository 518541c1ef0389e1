/*
 * Shows another user's home page as web content in a BrowserLayer, with bottom buttons to message
 * the user or send a flower and a title-bar popup menu to add or remove them from the blacklist.
 * onCreate must run first: it takes userPojo from the intent, builds the views, logs in to the
 * chat SDK when needed, registers the local broadcasts, and asks whether a flower was already
 * sent. Network callbacks reach the UI in two ways: they post Runnables to handler, or they send
 * Messages that handleMessage dispatches by a WHAT_ code with a RESULT_ code in arg1. Fields such
 * as userPojo, userId, inBlackList, pendingSend and newMsgCount are shared by these paths, and
 * local broadcasts keep follow and blacklist state in step with other pages.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.HxAccountPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.IdHolder;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.SendStatus;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddBlackListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.HxUserInfoRequest;
import com.velnebex.guidemaster.io.remote.promise.request.IsSentFlowerRequest;
import com.velnebex.guidemaster.io.remote.promise.request.RemoveBlackListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.SendFlowerRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UserListByIdsRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.CenterRadioButton;
import com.velnebex.guidemaster.ui.widget.LeftRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class UserHomePage extends BaseActivity {
    /**
     * Values for Message.what, matched in handleMessage: 0 is a blacklist add result, 1 a chat
     * account or login result, 2 a blacklist remove result.
     */
    private final int WHAT_BLACKLIST_ADD = 0;
    private final int WHAT_HX_LOGIN = 1;
    private final int WHAT_BLACKLIST_REMOVE = 2;
    /**
     * Values for Message.arg1 that tell handleMessage whether the request behind a WHAT_ code
     * succeeded.
     */
    private final int RESULT_SUCCESS = 5;
    private final int RESULT_FAILURE = 6;
    /**
     * Server status code for which handleMessage waits 3 seconds and asks for the chat account
     * again instead of giving up.
     */
    private final int ERROR_CODE_HX_NOT_READY = 4000045;
    /**
     * Retries left for fetchUserPojo. It is shared by all calls and only ever decremented, so from
     * 3 the checks 3, 2 and 1 pass and 0 fails: at most three retries, four attempts in all, over
     * the whole life of the page.
     */
    int retryCount = 3;
    /**
     * The user being shown. It comes from the intent in onCreate and onNewIntent and is replaced
     * by the full record that fetchUserPojo loads.
     */
    UserPojo userPojo;
    /**
     * Copy of userPojo.uid, used as the target of the flower and blacklist requests.
     */
    private int userId;
    BrowserLayer browserLayer;
    private Button sendMsgButton;
    CenterRadioButton sendFlowerButton;
    CenterRadioButton sendFlowerNotice;
    private LeftRadioButton blackListButton;
    private View popupView;
    private PopupWindow popupWindow;
    private GuideMasterApp app;
    /**
     * Set when the message button is tapped while userPojo is incomplete, so that fetchUserPojo's
     * result opens the chat or reports the error.
     */
    boolean pendingSend;
    /**
     * True only when a logged-in user opens their own page; the bottom button bar is then hidden.
     */
    private boolean isSelf;
    /**
     * Mirrors whether the chat SDK's blacklist holds this user. It picks the popup item's look and
     * whether a tap on it adds or removes.
     */
    private boolean inBlackList;
    /**
     * Total unread count. A value of zero is what lets handleBroadcast show the new-message
     * notice.
     */
    private int newMsgCount;
    PopupWindow newMsgPopup;
    /**
     * Single bridge callback set by addListener. It is told 1 after a successful block and 0 after
     * a successful unblock.
     */
    private JsCallback bridgeListener;

    /**
     * Loads the full record for userId as a one-item list request and takes the first entry as
     * userPojo. Callbacks post their UI work to handler.
     */
    final void fetchUserPojo() {
        ArrayList<String> userIds = new ArrayList<>();
        userIds.add(String.valueOf(userId));
        final UserListByIdsRequest request = new UserListByIdsRequest();
        request.typedParam().setUserIds(userIds);
        request.send(new Callback() {
            @Override
            public void onSuccess(BasePojo t) {
                PagedResult result = (PagedResult) t;
                userPojo = (UserPojo) result.list.get(0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The new record may have a different follow state, so the title buttons
                        // are rebuilt before any pending chat is opened.
                        updateTitleButtons();
                        if (pendingSend) {
                            hideProgressDialog();
                            PageNavigator.openChat(UserHomePage.this, userPojo);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // The retry starts first. The pending-send branch below still runs for this same
                // failure, so each failed attempt hides the dialog and shows its own error toast
                // even while a retry is running.
                if (retryCount-- > 0) {
                    fetchUserPojo();
                }
                if (pendingSend) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showRequestError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Picks the toast text from connectivity: no network gives the network message, otherwise the
     * server-down message.
     */
    final void showRequestError() {
        if (!DeviceUtil.isNetworkAvailable()) {
            Toast.makeText(this,
                    GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,
                    GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follow state decides the title bar: isFollow == 1 gives back plus menu, anything else back
     * only. The popup is built at most once here. This needs userPojo to be non-null, including
     * when onResume calls it.
     */
    final void updateTitleButtons() {
        if (userPojo.isFollow == 1) {
            //拥有添加到黑名单功能
            setImageButtons(new int[]{R.drawable.go_back_selector, R.drawable.button_function_selector});
            if (popupWindow == null) {
                createPopupWindow();
            }
        } else {
            //只有返回按钮
            setImageButtons(new int[]{R.drawable.go_back_selector});
        }
    }

    /**
     * Inflates a new menu view and window on each call. Callers such as the chat login success
     * paths call it without a null check, so a later call replaces the earlier window.
     */
    final void createPopupWindow() {
        popupView = getLayoutInflater().inflate(R.layout.popupwindow_user_home, null, true);
        blackListButton = (LeftRadioButton) popupView.findViewById(R.id.add_to_black_list_btn);
        blackListButton.setOnClickListener(this);
        // Must follow the blackListButton assignment, because updateBlacklistItem styles that
        // button.
        updateBlacklistItem();
        // Width comes from a dimension, height wraps the content, and focusable is true so the
        // popup takes focus while open.
        popupWindow = new PopupWindow(popupView, (int) getResources().getDimension(R.dimen.popup_question_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // An empty background drawable is set together with outside-touchable so that touches
        // outside the window close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);


        popupWindow.setAnimationStyle(R.style.PopupAnimationRight);

    }

    /**
     * Swaps icon, text colour and label between the remove style (blue) and the add style.
     * textDrawable is set directly on the widget before setText.
     */
    private void updateBlacklistItem() {
        if (inBlackList) {
            blackListButton.textDrawable = getResources().getDrawable(R.drawable.add_to_blacklist_blue_selector);
            blackListButton.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_blue_selector));
            blackListButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_remove_from_black_list));
        } else {
            blackListButton.textDrawable = getResources().getDrawable(R.drawable.add_to_blacklist_selector);
            blackListButton.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_selector));
            blackListButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_add_to_black_list));
        }
    }

    /**
     * Opens the menu under the second title button or closes it if it is open. The x-offset
     * dimension is used for both offsets. This needs popupWindow to exist, which holds once
     * updateTitleButtons has shown the menu button.
     */
    private void togglePopupMenu() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAsDropDown(findViewById(R.id.second_mixed_btn), (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset), (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));
        }
    }

    /**
     * Updates userPojo.isFollow and the app's follow list: 0 removes, any other value adds. Other
     * listeners get the updated userPojo through FOLLOW_CHANGE_ACTION.
     */
    public final void setFollowState(int isFollow) {

        userPojo.isFollow = isFollow;
        IdHolder idHolder = new IdHolder();
        idHolder.id = userPojo.uid;
        if (isFollow == 0) {
            app.removeFollowUser(idHolder);
        } else {
            app.addFollowUser(idHolder);
        }
        // The menu is rebuilt only when the chat account is usable: a stored chat password and the
        // is_login_hx preference set.
        if (!TextUtils.isEmpty(app.getCurrentUser().hxPassword) && app.getPrefs().getBoolean("is_login_hx", false)) {
            if (popupView == null) {
                createPopupWindow();
            }
            updateTitleButtons();
        }
        Intent intent = new Intent("local.FOLLOW_CHANGE_ACTION");
        intent.putExtra("userPojo", userPojo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        String action = intent.getAction();
        if ("local.MYNEWS_CHANGE_ACTION".equals(action)) {
            // The notice shows only when the stored count is zero. Example: the count is 0, a news
            // broadcast arrives, the count becomes 2 and the popup shows for the configured time.
            // Later broadcasts only refresh the title until UPDATE_NEW_MSG_COUNT_ACTION resets the
            // count, for example back to 0.
            if (newMsgCount == 0) {
                newMsgCount = app.getTotalUnreadCount();
                if (!newMsgPopup.isShowing()) {
                    // Anchored under the third title button and shifted 41dp left; it is dismissed
                    // by the delayed Runnable below, since it is not outside-touchable.
                    newMsgPopup.showAsDropDown(findViewById(R.id.third_mixed_btn), DisplayUtil.dpToPx(this, -41), (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            newMsgPopup.dismiss();
                            updateTitleButtons();
                        }
                    }, getResources().getInteger(R.integer.new_msg_notice_show_time));
                }

            } else {
                updateTitleButtons();
            }
        }
        if ("local.UPDATE_NEW_MSG_COUNT_ACTION".equals(action)) {
            newMsgCount = app.getTotalUnreadCount();
        }

        if ("local.BLACKLIST_CHANGE_ACTION".equals(action)) {
            // A missing uid gives -1 and is ignored. The state is read back from the chat SDK
            // rather than from the isAdd extra, so it matches whichever side changed it.
            int _id = intent.getIntExtra("uid", -1);
            if (_id != -1 && _id == userPojo.uid) {
                inBlackList = EMContactManager.getInstance().getBlackListUsernames().contains(String.valueOf(_id));
                updateBlacklistItem();
            }
        }
        if ("local.FOLLOW_USER_SUCCESS_ACTION".equals(action)) {
            int _id = intent.getIntExtra("userId", -1);
            int _isFollow = intent.getIntExtra("isFollow", -1);
            // The web page is reloaded after 3 seconds. An isFollow of -1 means the extra was
            // missing, and the cached value is kept. The title buttons are not rebuilt here;
            // onResume rebuilds them.
            if (_id == userPojo.uid) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        browserLayer.refreshPage();
                    }
                }, 3000L);
                if (_isFollow != -1) {
                    userPojo.isFollow = _isFollow;
                }
            }
        }

        if ("local.USER_STATE_CHANGE_ACTION".equals(action)) {
            browserLayer.refreshPage();
        }
    }


    /**
     * 增加监听事件
     */
    public final void addListener(JsCallback callback) {
        // Only one listener is kept; a later call replaces the earlier one.
        bridgeListener = callback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // On a successful block the order is: toast, bridge callback, chat SDK blacklist,
            // local state and menu item, a BLACKLIST_CHANGE broadcast with isAdd and uid, then a
            // local unfollow with its own FOLLOW_CHANGE broadcast.
            case WHAT_BLACKLIST_ADD:
                hideProgressDialog();
                switch (msg.arg1) {
                    case RESULT_SUCCESS: {
                        Toast.makeText(UserHomePage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_add_to_black_list_success), Toast.LENGTH_SHORT).show();

                        if (bridgeListener != null) {
                            bridgeListener.callback(1);
                        }
                        // An SDK failure is only logged; the server already accepted the block, so
                        // inBlackList is still set to true.
                        try {
                            EMContactManager.getInstance().addUserToBlackList(String.valueOf(userPojo.uid), false);
                        } catch (EaseMobException e) {
                            e.printStackTrace();
                            CrashLogger.logError("add user to black list error:" + e.getMessage());
                        }
                        inBlackList = true;
                        updateBlacklistItem();
                        Intent intent = new Intent("local.BLACKLIST_CHANGE_ACTION");
                        intent.putExtra("isAdd", true);
                        intent.putExtra("uid", userId);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        //拉黑之后取消关注
                        Intent followIntent = new Intent("local.FOLLOW_CHANGE_ACTION");
                        // Blocking also ends following, so the cached record, the app's follow
                        // list and other pages are all set to not followed.
                        userPojo.isFollow = 0;
                        IdHolder idHolder = new IdHolder();
                        idHolder.id = userPojo.uid;
                        app.removeFollowUser(idHolder);
                        followIntent.putExtra("userPojo", userPojo);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(followIntent);
                    }
                    break;
                    case RESULT_FAILURE:
                        showRequestError();
                        break;
                }
                break;
            case WHAT_BLACKLIST_REMOVE:
                hideProgressDialog();
                switch (msg.arg1) {
                    case RESULT_SUCCESS:
                        Toast.makeText(UserHomePage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_remove_from_blacklist_success), Toast.LENGTH_SHORT).show();
                        if (bridgeListener != null) {
                            bridgeListener.callback(0);
                        }
                        try {
                            // The SDK entry is removed by userId, and a failure here is logged the
                            // same way as for adding.
                            EMContactManager.getInstance().deleteUserFromBlackList(String.valueOf(userId));
                        } catch (EaseMobException e) {
                            e.printStackTrace();
                            CrashLogger.logError("remove " + userPojo.nickName + " form blacklist error:" + e.getMessage());
                        }
                        inBlackList = false;
                        updateBlacklistItem();
                        // This broadcast has no uid, so receivers that check the uid, including
                        // this page's handleBroadcast, read -1 and ignore it.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.BLACKLIST_CHANGE_ACTION"));
                        break;
                    case RESULT_FAILURE:
                        showRequestError();
                        break;
                }
                break;
            // A success carries an HxAccountPojo in obj. Its password and uuid are saved on the
            // current user and written to the account DAO before the SDK login uses them.
            case WHAT_HX_LOGIN: {
                switch (msg.arg1) {
                    case RESULT_SUCCESS: {
                        hideProgressDialog();
                        GuideMasterApp app = GuideMasterApp.getInstance();
                        final HxAccountPojo hxAccountPojo = (HxAccountPojo) msg.obj;
                        UserPojo currentUser = app.getCurrentUser();
                        currentUser.hxPassword = hxAccountPojo.getHxPassword();
                        currentUser.hxUuid = hxAccountPojo.getHxUuid();
                        app.getDbManager().getAccountDao().update(currentUser);
                        EMChatManager.getInstance().login(String.valueOf(currentUser.uid), currentUser.hxPassword, new EMCallBack() {
                            @Override
                            public void onSuccess() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A successful login builds the blacklist menu, which
                                        // needs a usable chat account.
                                        createPopupWindow();
                                    }
                                });
                            }

                            @Override
                            public void onError(int i, String s) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTitleButtons();
                                        hideProgressDialog();
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int i, String s) {

                            }
                        });
                        break;
                    }
                    case RESULT_FAILURE:
                        // A failure carries the Exception in obj.
                        Exception exception = (Exception) msg.obj;
                        if (exception instanceof StatusException) {
                            final int errCode = ((StatusException) exception).getStatusCode();
                            // For the not-ready code a new account request runs after 3 seconds.
                            // Its result comes back as another WHAT_HX_LOGIN message, so this
                            // repeats every 3 seconds for as long as the server returns this code.
                            // The progress dialog is left open meanwhile.
                            if (errCode == ERROR_CODE_HX_NOT_READY) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        HxUserInfoRequest request = new HxUserInfoRequest();
                                        request.send(new Callback() {
                                            @Override
                                            public void onSuccess(BasePojo t) {
                                                HxAccountPojo pojo = (HxAccountPojo) t;
                                                Message message = new Message();
                                                message.what = WHAT_HX_LOGIN;
                                                message.arg1 = RESULT_SUCCESS;
                                                message.obj = pojo;
                                                handler.sendMessage(message);

                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                Message message = new Message();
                                                message.what = WHAT_HX_LOGIN;
                                                message.arg1 = RESULT_FAILURE;
                                                message.obj = e;
                                                handler.sendMessage(message);

                                            }
                                        });

                                    }
                                }, 3000L);
                                break;
                            }
                        }
                        // Any other failure ends the attempt: the dialog is closed and the title
                        // bar falls back to what the follow state allows.
                        hideProgressDialog();
                        updateTitleButtons();
                        hideProgressDialog();
                        break;
                }
            }
            break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.second_mixed_btn:
                togglePopupMenu();
                break;
            case R.id.third_mixed_btn:
                PageNavigator.openIndex(this);
                break;
            case R.id.send_msg_btn:
                // The rest runs only when showLoginDialogIfNeeded returns false. A blocked user
                // gets a toast instead of a chat.
                if (!PageNavigator.showLoginDialogIfNeeded(this)) {
                    if (inBlackList) {
                        Toast.makeText(UserHomePage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_is_in_blacklist), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // An empty headIcon marks an incomplete record, the same test onCreate uses.
                    // In that case the chat opens from fetchUserPojo's success via pendingSend,
                    // not here.
                    if (TextUtils.isEmpty(userPojo.headIcon)) {
                        pendingSend = true;
                        showDownloadProgress(false);
                        fetchUserPojo();
                    } else {
                        PageNavigator.openChat(this, userPojo);
                    }
                }
                break;
            case R.id.send_flower_btn:

                // On success the sent notice shows for 1.5 seconds, the button is disabled with
                // the sent text and icon, and the web page reloads from its initial URI.
                showDownloadProgress(false);
                SendFlowerRequest flowerRequest = new SendFlowerRequest();
                flowerRequest.getRequestParam().setOuid(userId);
                flowerRequest.send(new Callback() {
                    @Override
                    public void onSuccess(BasePojo t) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                sendFlowerNotice.setVisibility(View.VISIBLE);
                                sendFlowerButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.state_is_sent));
                                sendFlowerButton.setCompoundDrawables(getResources().getDrawable(R.drawable.sent_flower_icon), null, null, null);
                                sendFlowerButton.setEnabled(false);
                                browserLayer.loadInitUri();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendFlowerNotice.setVisibility(View.GONE);
                                    }
                                }, 1500L);
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                // A refusal (e.g. a second flower the same day) is shown as the
                                // server words it.
                                if (e instanceof StatusException) {
                                    Toast.makeText(UserHomePage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                } else {
                                    showRequestError();
                                }
                            }
                        });
                    }
                });
                break;
            case R.id.add_to_black_list_btn:
                // Tapping the item first closes the menu. Blocking asks for confirmation;
                // unblocking below does not.
                togglePopupMenu();
                if (!inBlackList) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this).setTitleText(GuideMasterApp.getInstance().getResources().getString(R.string.dialog_title_system_msg)).setContentText(GuideMasterApp.getInstance().getResources().getString(R.string.sure_add_to_black_list)).setConfirmListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Records an analytics event before the request. The result comes back
                            // as a WHAT_BLACKLIST_ADD message.
                            MobclickAgent.onEvent(UserHomePage.this, "userhome_blocked");
                            showDownloadProgress(false);
                            if (userId != -1) {
                                AddBlackListRequest request = new AddBlackListRequest();
                                request.getTypedParam().setOuid(userId);
                                request.send(new Callback() {
                                    @Override
                                    public void onSuccess(BasePojo t) {
                                        Message message = new Message();
                                        message.what = WHAT_BLACKLIST_ADD;
                                        message.arg1 = RESULT_SUCCESS;
                                        handler.sendMessage(message);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Message message = new Message();
                                        message.what = WHAT_BLACKLIST_ADD;
                                        message.arg1 = RESULT_FAILURE;
                                        handler.sendMessage(message);
                                    }
                                });
                            }
                        }
                    });
                    confirmDialog.show();
                } else {
                    showDownloadProgress(false);
                    // The result comes back as a WHAT_BLACKLIST_REMOVE message, where
                    // handleMessage updates the SDK, the state and the menu.
                    RemoveBlackListRequest request = new RemoveBlackListRequest();
                    request.typedParam().setOuid(userId);
                    request.send(new Callback() {
                        @Override
                        public void onSuccess(BasePojo t) {
                            Message message = new Message();
                            message.what = WHAT_BLACKLIST_REMOVE;
                            message.arg1 = RESULT_SUCCESS;
                            handler.sendMessage(message);

                        }

                        @Override
                        public void onError(Exception e) {
                            Message message = new Message();
                            message.what = WHAT_BLACKLIST_REMOVE;
                            message.arg1 = RESULT_FAILURE;
                            handler.sendMessage(message);

                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a userPojo; every later step reads it.
        userPojo = getIntent().getParcelableExtra("userPojo");
        getIntent().putExtra("vid", String.valueOf(userPojo.uid));
        userId = userPojo.uid;
        app = GuideMasterApp.getInstance();
        // isSelf stays false when no one is logged in.
        if (app.isLoggedIn()) {
            isSelf = userId == app.getCurrentUser().uid;
        }
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_user_home), R.layout.main_user_home);
        // The blacklist is read from the chat SDK only when the chat account is usable; otherwise
        // inBlackList starts false.
        if (!TextUtils.isEmpty(app.getCurrentUser().hxPassword) && app.getPrefs().getBoolean("is_login_hx", false)) {
            inBlackList = EMContactManager.getInstance().getBlackListUsernames().contains(String.valueOf(userId));
        }
        browserLayer = (BrowserLayer) findViewById(R.id.browser);
        sendMsgButton = (Button) findViewById(R.id.send_msg_btn);
        sendFlowerButton = (CenterRadioButton) findViewById(R.id.send_flower_btn);
        sendFlowerNotice = (CenterRadioButton) findViewById(R.id.send_flower_notice);

        if (isSelf) {
            (findViewById(R.id.bottom_linear)).setVisibility(View.GONE);
        }
        sendMsgButton.setOnClickListener(this);
        sendFlowerButton.setOnClickListener(this);
        this.setPullRefreshViews(browserLayer);

        // Only followed users get the menu. If the chat account is ready, the menu is built at
        // once. With no stored password, the account is requested and handled as WHAT_HX_LOGIN.
        // With a password but no login flag, the SDK login runs directly.
        if (userPojo.isFollow == 1) {
            final GuideMasterApp app = GuideMasterApp.getInstance();
            if (!TextUtils.isEmpty(app.getCurrentUser().hxPassword) && app.getPrefs().getBoolean("is_login_hx", false)) {
                createPopupWindow();
            } else if (TextUtils.isEmpty(app.getCurrentUser().hxPassword)) {
                HxUserInfoRequest request = new HxUserInfoRequest();
                request.send(new Callback() {
                    @Override
                    public void onSuccess(BasePojo t) {
                        HxAccountPojo pojo = (HxAccountPojo) t;
                        Message message = new Message();
                        message.what = WHAT_HX_LOGIN;
                        message.arg1 = RESULT_SUCCESS;
                        message.obj = pojo;
                        handler.sendMessage(message);

                    }

                    @Override
                    public void onError(Exception e) {
                        Message message = new Message();
                        message.what = WHAT_HX_LOGIN;
                        message.arg1 = RESULT_FAILURE;
                        message.obj = e;
                        handler.sendMessage(message);

                    }
                });
            } else {
                UserPojo currentUser = app.getCurrentUser();
                EMChatManager.getInstance().login(String.valueOf(currentUser.uid), currentUser.hxPassword, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                createPopupWindow();
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateTitleButtons();
                                hideProgressDialog();
                            }
                        });
                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }
                });
            }
        }

        // The starting unread count. A non-zero value here means the first news broadcast only
        // refreshes the title.
        newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        View newMsgNoticeView = getLayoutInflater().inflate(R.layout.popupwindow_new_msg_notice, null, true);
        // A fixed 60 by 37dp notice. It is not outside-touchable, so only the timer in
        // handleBroadcast closes it.
        newMsgPopup = new PopupWindow(newMsgNoticeView, DisplayUtil.dpToPx(this, 60), DisplayUtil.dpToPx(this, 37), true);
        newMsgPopup.setBackgroundDrawable(new BitmapDrawable());
        newMsgPopup.setOutsideTouchable(false);


        newMsgPopup.setAnimationStyle(R.style.PopupAnimationRight);


        // Each action registered here has a branch in handleBroadcast.
        registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
        registerUiReceiver("local.BLACKLIST_CHANGE_ACTION");
        registerUiReceiver("local.FOLLOW_USER_SUCCESS_ACTION");
        registerUiReceiver("local.USER_STATE_CHANGE_ACTION");
        registerUiReceiver("local.UPDATE_NEW_MSG_COUNT_ACTION");

        // An incomplete record is completed in the background; pendingSend is false here, so the
        // result only refreshes the title buttons.
        if (TextUtils.isEmpty(userPojo.headIcon)) {
            fetchUserPojo();
        }

        // Asks whether a flower was already sent to this user; isSent == 1 disables the button.
        // Errors are ignored and the button stays enabled.
        IsSentFlowerRequest flowerRequest = new IsSentFlowerRequest();
        flowerRequest.getTypedParam().setOuid(userId);
        flowerRequest.send(new Callback() {
            @Override
            public void onSuccess(BasePojo t) {
                final SendStatus status = (SendStatus) t;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status.isSent == 1) {
                            sendFlowerButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.state_is_sent));
                            sendFlowerButton.setEnabled(false);
                            sendFlowerButton.setCompoundDrawables(getResources().getDrawable(R.drawable.sent_flower_icon), null, null, null);
                        }
                    }
                });

            }

            @Override
            public void onError(Exception e) {

            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The page is reused for another user, so the intent and userPojo are replaced before
        // anything reads them.
        this.setIntent(intent);
        this.userPojo = intent.getParcelableExtra("userPojo");
        // The flower and blacklist actions act on the user now shown.
        userId = userPojo.uid;
        // Unlike onCreate, the blacklist state is read from the chat SDK here without checking
        // that the chat account is usable.
        inBlackList = EMContactManager.getInstance().getBlackListUsernames().contains(String.valueOf(userId));
        this.setTitleText(userPojo.nickName);
        intent.putExtra("vid", userPojo.uid);
        this.browserLayer.loadInitUri();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Follow state can change on other pages, so the title buttons are rebuilt on every
        // resume, including the one after onNewIntent.
        updateTitleButtons();
    }
}
