/*
 * Shows the signed-in user's chat conversations as a list, ordered by the time of each
 * conversation's last message, newest first. On creation it makes sure the chat account is logged
 * in, first fetching the account password from the server when none is stored, then loads the
 * local conversations and requests the profiles of one-to-one chat partners. Network and login
 * callbacks report back through handler messages tagged whatLoad or whatLogin and argSuccess or
 * argFailure. handleMessage turns those results into sortedConversations and userMap for the
 * adapter. When the "pref_is_not_faze" preference is on, chats with users who are not followed
 * stay out of the list and only show the notice view.
 */
package com.velnebex.guidemaster.page.section;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.HxAccountPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.StringId;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.HxUserInfoRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UserListByIdsRequest;
import com.velnebex.guidemaster.page.GroupChatPage;
import com.velnebex.guidemaster.page.NotFazeSettingPage;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.adapter.ConversationAdapter;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.page.dialog.LoadingDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Screen section that holds the conversation list and the notice view, and implements
 * VerticalScrollSource.
 */
public class MessageSection extends BaseView implements VerticalScrollSource {
    private XListView listView;
    private View noticeView;
    /**
     * Recreated by every initViews call, so any adapter reference held elsewhere may go stale
     * after a login or a reset.
     */
    ConversationAdapter adapter;
    private LoadingDialog loadingDialog;
    private GuideMasterApp app;
    /**
     * Set to true each time a list item is opened. Being static, it is shared by every instance of
     * this section.
     */
    public static boolean returnedFromChat;
    /**
     * Value of Message.what for the user-profile load result. The switch in handleMessage routes
     * on it.
     */
    private final int whatLoad = 0;
    /**
     * Value of Message.what for the chat account request result. Kept distinct from whatLoad so
     * the two flows cannot mix.
     */
    private final int whatLogin = 1;
    /**
     * Value of Message.arg1 marking a successful callback. In that case obj holds the result pojo.
     */
    private final int argSuccess = 5;
    /**
     * Value of Message.arg1 marking a failed callback. In that case obj holds the Exception.
     */
    private final int argFailure = 6;
    /**
     * When the account request fails with this status code, the request is retried after a delay
     * instead of showing an error.
     */
    private final int retryStatusCode = 4000045;
    /**
     * Time in milliseconds of the last accepted addConversation call. Zero means no call has been
     * accepted yet.
     */
    private long lastAddTime;

    public MessageSection(Context context) {
        super(context, R.layout.section_message);
        initData();
    }

    public MessageSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.section_message);
        initData();
    }

    public MessageSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, R.layout.section_message, defStyleAttr);
        initData();
    }

    /**
     * Every conversation that holds messages, as loaded from the chat manager. It is replaced on
     * each refresh or login.
     */
    List<EMConversation> conversations = new ArrayList<>();
    /**
     * Chat partner profiles keyed by uid. The adapter reads it to label rows, and
     * NotFazeSettingPage receives it.
     */
    HashMap<Integer, UserPojo> userMap = new HashMap<>();
    /**
     * Exactly the rows the adapter shows: visible one-to-one chats plus followed groups, sorted by
     * last message time.
     */
    ArrayList<EMConversation> sortedConversations = new ArrayList<>();
    /**
     * Group conversations whose id is among the app's followed groups. They are merged into
     * sortedConversations after profiles load.
     */
    private ArrayList<EMConversation> groupConversations = new ArrayList<>();
    /**
     * User names of one-to-one conversations. fetchUserInfo sends these to the server, and
     * addConversation checks them to avoid duplicates.
     */
    ArrayList<String> chatUserIds = new ArrayList<>();
    /**
     * Ids of the followed groups already in the list. addConversation checks them to avoid adding
     * a group twice.
     */
    private ArrayList<String> groupIds = new ArrayList<>();

    /**
     * Builds the views, then picks one of three paths. With no stored chat password, it requests
     * the account first. With a password but no "is_login_hx" flag, it logs in directly. Otherwise
     * it loads conversations at once. Nothing is loaded when there is no current user.
     */
    private void initData() {
        app = GuideMasterApp.getInstance();
        UserPojo currentUser = app.getCurrentUser();
        initViews();
        if (currentUser != null) {
            if (TextUtils.isEmpty(currentUser.hxPassword)
                    || !GuideMasterApp.getInstance().getPrefs().getBoolean("is_login_hx", false)) {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(getContext(), false);
                }
                // getContext() must be an Activity here, or the cast fails. The dialog is skipped
                // while the activity is finishing.
                if (!((Activity) getContext()).isFinishing()) {
                    loadingDialog.show();
                }
                if (TextUtils.isEmpty(currentUser.hxPassword)) {
                    // The result is not handled on this thread. It is forwarded as a whatLogin
                    // message, and handleMessage then stores the password and performs the login.
                    new HxUserInfoRequest().send(new Callback() {
                        @Override
                        public void onSuccess(BasePojo result) {
                            HxAccountPojo account = (HxAccountPojo) result;
                            Message msg = new Message();
                            msg.what = whatLogin;
                            msg.arg1 = argSuccess;
                            msg.obj = account;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onError(Exception e) {
                            Message msg = new Message();
                            msg.what = whatLogin;
                            msg.arg1 = argFailure;
                            msg.obj = e;
                            handler.sendMessage(msg);
                        }
                    });
                } else {
                    // The chat login uses the user's uid as the account name.
                    EMChatManager.getInstance().login(String.valueOf(currentUser.uid), currentUser.hxPassword,
                            new EMCallBack() {
                                @Override
                                public void onSuccess() {
                                    // The login callback is moved onto the handler's thread before
                                    // it touches views and the adapter.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                            conversations = loadAllConversations();
                                            // Views are rebuilt after login, which gives the list
                                            // a fresh empty adapter before fetchUserInfo fills it.
                                            initViews();
                                            if (conversations.size() != 0) {
                                                // A broadcast with isRefresh true goes out before
                                                // the fetch. A plain broadcast with the same action
                                                // goes out once the load finishes.
                                                Intent intent = new Intent("local.SET_REFRESHING_ACTION");
                                                intent.putExtra("isRefresh", true);
                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                fetchUserInfo();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(int code, String message) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                            // On login failure, the adapter is put into its error
                                            // state and shown an empty list, and cached profiles
                                            // are dropped.
                                            adapter.markLoadError();
                                            sortedConversations.clear();
                                            userMap.clear();
                                            adapter.updateData(sortedConversations, userMap);
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(int progress, String status) {

                                }
                            });
                }

            } else {
                // The login flag is already set, so conversations load straight from the chat
                // manager without a login call.
                conversations = loadAllConversations();
                if (conversations.size() != 0) {
                    Intent intent = new Intent("local.SET_REFRESHING_ACTION");
                    intent.putExtra("isRefresh", true);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    fetchUserInfo();
                }
            }
        }
    }

    /**
     * Splits conversations into followed groups and one-to-one chats. A group that is not followed
     * has its unread count reset and is left out. With no one-to-one chats, the groups are sorted
     * and shown at once. Otherwise the chat user names are sent to the server, and handleMessage
     * completes the list from the whatLoad reply. Callers clear chatUserIds and groupIds
     * beforehand so ids are not appended twice.
     */
    final void fetchUserInfo() {
        for (int i = 0; i < conversations.size(); i++) {
            EMConversation conversation = conversations.get(i);
            if (conversation.isGroup()) {
                boolean contains = false;
                // Linear search of the app's followed group ids against the conversation's user
                // name, which holds the group id.
                for (StringId id : app.getFollowGroups()) {
                    if (id.id.equals(conversation.getUserName())) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    groupIds.add(conversation.getUserName());
                    groupConversations.add(conversation);
                } else {
                    conversation.resetUnreadMsgCount();
                }
            } else {
                chatUserIds.add(conversation.getUserName());
            }
        }
        if (chatUserIds.size() == 0) {
            sortedConversations.clear();
            sortedConversations.addAll(groupConversations);
            // Sorts by last message time, descending. For example, with last messages at 100 and
            // 200, compare returns 1 for the conversation at 100, so the one at 200 comes first.
            Collections.sort(sortedConversations, new Comparator<EMConversation>() {
                @Override
                public int compare(EMConversation conversation1, EMConversation conversation2) {
                    EMMessage conversation2LastMessage = conversation2.getLastMessage();
                    EMMessage conversation1LastMessage = conversation1.getLastMessage();
                    if (conversation2LastMessage.getMsgTime() == conversation1LastMessage.getMsgTime()) {
                        return 0;
                    } else if (conversation2LastMessage.getMsgTime() > conversation1LastMessage.getMsgTime()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            adapter.updateData(sortedConversations, userMap);
            // Sent without the isRefresh extra, which marks the end of the load started before
            // this call.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("local.SET_REFRESHING_ACTION"));
        } else {
            UserListByIdsRequest userListByIdsRequest = new UserListByIdsRequest();
            // One request carries all chat user ids. The reply is expected to hold their profiles
            // as a PagedResult.
            userListByIdsRequest.typedParam().setUserIds(chatUserIds);
            userListByIdsRequest.send(new Callback() {
                @Override
                public void onSuccess(BasePojo result) {
                    PagedResult userList = (PagedResult) result;
                    Message msg = new Message();
                    msg.what = whatLoad;
                    msg.arg1 = argSuccess;
                    msg.obj = userList;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(Exception e) {
                    Message msg = new Message();
                    msg.what = whatLoad;
                    msg.arg1 = argFailure;
                    msg.obj = e;
                    handler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Copies every conversation from the chat manager's table, skipping those with no messages,
     * into a new list. The result is unordered, so callers sort it.
     */
    static List<EMConversation> loadAllConversations() {
        Hashtable<String, EMConversation> conversationHashtable = EMChatManager.getInstance().getAllConversations();
        List<EMConversation> conversations = new ArrayList<>();
        for (EMConversation conversation : conversationHashtable.values()) {
            if (conversation.getAllMessages().size() != 0) {
                conversations.add(conversation);
            }
        }
        return conversations;
    }

    /**
     * Wires the do-not-disturb settings row to onClick and sets up the list with a new empty
     * adapter, no dividers, and pull-to-refresh and load-more turned off. Calling this again drops
     * whatever the old adapter showed.
     */
    final void initViews() {
        findViewById(R.id.not_faze_setting_layout).setOnClickListener(this);
        noticeView = findViewById(R.id.notice);
        listView = (XListView) findViewById(R.id.listView);
        adapter = new ConversationAdapter(getContext(), new ArrayList<EMConversation>(), new HashMap<Integer, UserPojo>());
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter indexes are one less than list positions, so position 1 opens adapter
                // item 0.
                if (adapter.isGroupAt(position - 1)) {
                    Context context = getContext();
                    String groupId = adapter.getUserNameAt(position - 1);
                    Intent intent = new Intent(context, GroupChatPage.class);
                    intent.putExtra("groupId", groupId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);
                } else {
                    MobclickAgent.onEvent(getContext(), "message_chat");
                    UserPojo user = adapter.getUser(position - 1);
                    PageNavigator.openChat(getContext(), user);
                }
                returnedFromChat = true;
            }
        });
        listView.setOnRefreshListener(new PullRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
                // The pull listener is registered even though pull refresh is turned off above, so
                // it fires only if refresh is enabled elsewhere.
                refresh();
            }
        });
    }

    /**
     * Adds a newly active conversation to the top of the list, or re-sorts the list if its id is
     * already known. For a one-to-one chat, it first fetches the partner's profile and shows the
     * row only if do-not-disturb is off or the partner is followed. Groups are added right away,
     * with no follow check.
     */
    public final void addConversation(String username, boolean group) {
        // Ignore calls that arrive within 800 ms of the previous one
        if (System.currentTimeMillis() - lastAddTime >= 800 || lastAddTime == 0) {
            lastAddTime = System.currentTimeMillis();
        } else {
            return;
        }
        if (!chatUserIds.contains(username) && !groupIds.contains(username)) {
            final EMConversation conversation = EMChatManager.getInstance().getConversation(username);
            // The conversation joins conversations at once, but chatUserIds gains the uid only
            // after the profile request succeeds.
            conversations.add(conversation);
            if (!group) {
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(username);
                UserListByIdsRequest request = new UserListByIdsRequest();
                request.typedParam().setUserIds(arrayList);
                request.send(new Callback() {
                    @Override
                    public void onSuccess(BasePojo result) {
                        final PagedResult userList = (PagedResult) result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Takes the first returned user as the partner asked for, then
                                // records its uid so later calls go to the re-sort branch.
                                UserPojo conversationUser = (UserPojo) userList.list.get(0);
                                userMap.put(conversationUser.uid, conversationUser);
                                chatUserIds.add(String.valueOf(conversationUser.uid));
                                if (!GuideMasterApp.getInstance().getPrefs().getBoolean("pref_is_not_faze", false)
                                        || conversationUser.isFollow == 1) {
                                    // Inserted at index 0 without sorting, since a newly active
                                    // conversation is treated as the most recent.
                                    sortedConversations.add(0, conversation);
                                    adapter.updateData(sortedConversations, userMap);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            } else {
                groupIds.add(conversation.getUserName());
                sortedConversations.add(0, conversation);
                adapter.updateData(sortedConversations, userMap);
            }
        } else {
            // The id is already known, so the list is only re-ordered by last message time, newest
            // first, to move this conversation into place.
            Collections.sort(sortedConversations, new Comparator<EMConversation>() {
                @Override
                public int compare(EMConversation conversation1, EMConversation conversation2) {
                    EMMessage conversation2LastMessage = conversation2.getLastMessage();
                    EMMessage conversation1LastMessage = conversation1.getLastMessage();
                    if (conversation2LastMessage.getMsgTime() == conversation1LastMessage.getMsgTime()) {
                        return 0;
                    } else if (conversation2LastMessage.getMsgTime() > conversation1LastMessage.getMsgTime()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            adapter.updateData(sortedConversations, userMap);
        }

    }

    /**
     * Empties all cached lists and profiles, then runs the full start-up path again, including the
     * login check and view rebuild.
     */
    public final void reset() {
        userMap.clear();
        conversations.clear();
        sortedConversations.clear();
        groupConversations.clear();
        chatUserIds.clear();
        groupIds.clear();
        initData();
    }

    /**
     * Hides rather than dismisses the dialog, so initData can show the same instance again.
     * Nothing happens once the activity is finishing.
     */
    public final void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing() && !((Activity) getContext()).isFinishing()) {
            loadingDialog.hide();
        }
    }

    /**
     * With do-not-disturb on, the notice shows when at least one one-to-one chat has unread
     * messages from a user whose profile is loaded and not followed. Otherwise the notice is
     * hidden.
     */
    public final void updateNoticeVisibility() {
        if (noticeView != null) {
            boolean show = false;
            if (GuideMasterApp.getInstance().getPrefs().getBoolean("pref_is_not_faze", false)) {
                for (int i = 0; i < conversations.size(); i++) {
                    EMConversation conversation = conversations.get(i);
                    if (!conversation.getIsGroup()) {
                        // A one-to-one conversation's user name is parsed as the integer uid that
                        // keys userMap.
                        UserPojo user = userMap.get(Integer.valueOf(conversation.getUserName()));
                        if (user != null && user.isFollow == 0 && conversation.getUnreadMsgCount() > 0) {
                            show = true;
                        }
                    }
                }
                if (show) {
                    noticeView.setVisibility(VISIBLE);
                } else {
                    noticeView.setVisibility(GONE);
                }
            } else {
                noticeView.setVisibility(GONE);
            }
        }
    }

    public final XListView getListView() {
        return listView;
    }

    @Override
    public void setOnVerticalScrolledListener(ScrollCallback listener) {

    }

    /**
     * Reloads conversations from the chat manager and rebuilds the lists through fetchUserInfo.
     * userMap is kept, and entries from the new reply overwrite those for the same uid.
     */
    public final void refresh() {
        conversations = loadAllConversations();
        chatUserIds.clear();
        groupIds.clear();
        groupConversations.clear();
        sortedConversations.clear();
        fetchUserInfo();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case whatLoad:
                dismissLoading();
                // The end-of-refresh broadcast is sent whether the load succeeded or failed.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("local.SET_REFRESHING_ACTION"));
                switch (msg.arg1) {
                    case argSuccess:
                        sortedConversations.clear();
                        PagedResult userList = (PagedResult) msg.obj;
                        for (int i = 0; i < userList.list.size(); i++) {
                            UserPojo userPojo = (UserPojo) userList.list.get(i);
                            userMap.put(userPojo.uid, userPojo);
                            // Without do-not-disturb, every profiled user's conversation is
                            // listed. With it, only followed users appear, and hidden chats with
                            // unread messages turn on the notice view instead.
                            if (!GuideMasterApp.getInstance().getPrefs().getBoolean("pref_is_not_faze", false)
                                    || userPojo.isFollow == 1) {
                                sortedConversations.add(EMChatManager.getInstance().getConversation(String.valueOf(userPojo.uid)));
                            } else {
                                EMConversation conversation = EMChatManager.getInstance().getConversation(String.valueOf(userPojo.uid));
                                if (conversation.getUnreadMsgCount() > 0) {
                                    if (noticeView != null && noticeView.getVisibility() == GONE
                                            && GuideMasterApp.getInstance().getPrefs().getBoolean("pref_is_not_faze", false)) {
                                        noticeView.setVisibility(VISIBLE);
                                    }
                                }
                            }
                        }
                        // Followed groups are merged in only after the chat users, so one sort
                        // orders both kinds together.
                        sortedConversations.addAll(groupConversations);
                        Collections.sort(sortedConversations, new Comparator<EMConversation>() {
                            @Override
                            public int compare(EMConversation conversation1, EMConversation conversation2) {
                                EMMessage conversation2LastMessage = conversation2.getLastMessage();
                                EMMessage conversation1LastMessage = conversation1.getLastMessage();
                                if (conversation2LastMessage.getMsgTime() == conversation1LastMessage.getMsgTime()) {
                                    return 0;
                                } else if (conversation2LastMessage.getMsgTime() > conversation1LastMessage.getMsgTime()) {
                                    return 1;
                                } else {
                                    return -1;
                                }
                            }
                        });
                        adapter.updateData(sortedConversations, userMap);
                        break;
                    case argFailure:
                        adapter.markLoadError();
                        sortedConversations.clear();
                        userMap.clear();
                        adapter.updateData(sortedConversations, userMap);
                        // A failure toast is shown along with the adapter's error state and the
                        // emptied list.
                        Toast.makeText((Activity) getContext(), GuideMasterApp.getInstance().getResources().getString(R.string.notice_msg_sync_fail),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case whatLogin:
                switch (msg.arg1) {
                    case argSuccess:
                        HxAccountPojo hxAccountPojo = (HxAccountPojo) msg.obj;
                        UserPojo user = app.getCurrentUser();
                        // The fetched credentials are written to the current user and saved
                        // through AvatarHelper before logging in, so the next start takes the
                        // direct login path.
                        user.hxPassword = hxAccountPojo.getHxPassword();
                        user.hxUuid = hxAccountPojo.getHxUuid();
                        AvatarHelper.saveUser(user);
                        EMChatManager.getInstance().login(String.valueOf(user.uid), user.hxPassword,
                                new EMCallBack() {
                                    @Override
                                    public void onSuccess() {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoading();
                                                conversations = loadAllConversations();
                                                initViews();
                                                if (conversations.size() != 0) {
                                                    Intent intent = new Intent("local.SET_REFRESHING_ACTION");
                                                    intent.putExtra("isRefresh", true);
                                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                    fetchUserInfo();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoading();
                                                adapter.markLoadError();
                                                sortedConversations.clear();
                                                userMap.clear();
                                                adapter.updateData(sortedConversations, userMap);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgress(int progress, String status) {

                                    }
                                });
                        break;
                    case argFailure:
                        Exception exception = (Exception) msg.obj;
                        // Only a StatusException with retryStatusCode leads to a retry. Every
                        // other failure ends in the adapter's error state.
                        if (exception instanceof StatusException && ((StatusException) exception).getStatusCode() == retryStatusCode) {
                            recheckLogin();
                        } else {
                            dismissLoading();
                            adapter.markLoadError();
                            sortedConversations.clear();
                            userMap.clear();
                            adapter.updateData(sortedConversations, userMap);
                        }
                        break;
                }
                break;
        }
        // The message is passed on to the superclass after local handling.
        return super.handleMessage(msg);
    }

    // Requests the chat account again after a delay
    private void recheckLogin() {
        // After 3000 ms, the account request is repeated with the same callbacks as initData. Each
        // failure with retryStatusCode schedules another attempt.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new HxUserInfoRequest().send(new Callback() {
                    @Override
                    public void onSuccess(BasePojo result) {
                        HxAccountPojo account = (HxAccountPojo) result;
                        Message msg = new Message();
                        msg.what = whatLogin;
                        msg.arg1 = argSuccess;
                        msg.obj = account;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onError(Exception e) {
                        Message msg = new Message();
                        msg.what = whatLogin;
                        msg.arg1 = argFailure;
                        msg.obj = e;
                        handler.sendMessage(msg);
                    }
                });
            }
        }, 3000);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            // Opens the do-not-disturb settings page and passes the current profile map as the
            // "user_map" extra.
            case R.id.not_faze_setting_layout:
                MobclickAgent.onEvent(getContext(), "message_strangerchat");
                Context context = getContext();
                Intent intent = new Intent(context, NotFazeSettingPage.class);
                intent.putExtra("user_map", userMap);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
                break;
        }
    }
}
