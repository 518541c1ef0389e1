/*
 * Shows a paged list of users from the blacklist request, ten per request, but loads it only once
 * the user is logged in to the chat service. onCreate chooses one of three starts: with a stored
 * chat password and the is_login_hx flag it loads the first page directly; with no stored password
 * it first fetches chat credentials; otherwise it logs in with the stored password. Network
 * results are posted to handler and applied in handleMessage, keyed by what (list or login) and
 * arg1 (ok or fail), and every successful login leads to loadUserPage. Broadcasts reload the list
 * from page 1 or drive the header's unread-message popup and icons.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.HxAccountPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.GetBlackListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.HxUserInfoRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.adapter.BlacklistAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.velnebex.guidemaster.util.DisplayUtil;

import java.util.ArrayList;

public class BlackListPage extends BaseActivity {

    private XListView listView;
    BlacklistAdapter userAdapter;
    /**
     * Shared with the adapter. handleMessage clears it when a page-1 result arrives and on any
     * failure, and appends to it otherwise.
     */
    ArrayList<UserPojo> userList;
    private final int PAGE_SIZE = 10;
    /**
     * Last requested page. loadUserPage pre-increments it, so setting it to 0 makes the next call
     * fetch page 1, which handleMessage treats as a full reload.
     */
    int pageIndex;

    /**
     * what values separate list results from chat-login steps; for both, arg1 carries RESULT_OK or
     * RESULT_FAIL.
     */
    private final int WHAT_LIST = 0;
    private final int WHAT_LOGIN = 1;
    /**
     * Inside this class this name hides Activity.RESULT_OK; here it is only a message arg1 code.
     */
    private final int RESULT_OK = 5;
    private final int RESULT_FAIL = 6;

    /**
     * Status code from the credentials request that handleMessage answers by retrying after 3
     * seconds instead of failing.
     */
    private final int ERROR_CODE_NOT_READY = 4000045;

    /**
     * Unread count as last sampled; a news-change broadcast shows the drop-down popup only while
     * this is 0.
     */
    private int newMsgCount;
    PopupWindow newMsgPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empty button array; updateHeaderIcons sets the header buttons in onResume.
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_black_list),
                R.layout.main_black_list, new int[] {});

        userList = new ArrayList<UserPojo>();
        userAdapter = new BlacklistAdapter(this, userList);

        // init listview
        listView = (XListView) findViewById(R.id.listView);
        listView.setAdapter(userAdapter);
        listView.setPullRefreshEnable(false);
        // Unlike the pull-to-refresh gesture, load-more starts enabled; handleMessage then sets it
        // from each page's totals.
        listView.setPullLoadEnable(true);
        listView.setDivider(null);
        listView.setXListViewListener(new XListView.XListViewListener() {

            public void onLoadMore() {
                loadUserPage();
            }

            public void onRefresh() {
            }
        });
        // Pull-to-refresh restarts from page 1 by zeroing pageIndex before loading.
        setPullRefreshListener(new PullRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
                BlackListPage.this.pageIndex = 0;
                loadUserPage();
            }
        }, new View[] {listView});

        newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        // Notice popup, 60 by 37 dp. handleBroadcast shows it and a delayed runnable dismisses it.
        View contentView2 = this.getLayoutInflater().inflate(R.layout.popupwindow_new_msg_notice, null, true);
        this.newMsgPopup = new PopupWindow(contentView2, DisplayUtil.dpToPx(this, 60), DisplayUtil.dpToPx(this, 37),
                true);
        this.newMsgPopup.setBackgroundDrawable(new BitmapDrawable());
        this.newMsgPopup.setOutsideTouchable(false);
        this.newMsgPopup.setAnimationStyle(R.style.PopupAnimationRight);

        GuideMasterApp app = GuideMasterApp.getInstance();
        // A stored password without the is_login_hx flag fails this test and reaches the last
        // branch, which logs in again.
        if (!TextUtils.isEmpty(app.getCurrentUser().hxPassword)
                && app.getPrefs().getBoolean("is_login_hx", false)) {
            loadUserPage();
        } else if (TextUtils.isEmpty(app.getCurrentUser().hxPassword)) {
            // No chat password yet: fetch the credentials. The result comes back as a WHAT_LOGIN
            // message, whose success case stores them and logs in.
            HxUserInfoRequest request = new HxUserInfoRequest();
            request.send(new Callback() {
                public final void onSuccess(BasePojo result) {
                    HxAccountPojo account = (HxAccountPojo) result;
                    Message message = new Message();
                    message.what = WHAT_LOGIN;
                    message.arg1 = RESULT_OK;
                    message.obj = account;
                    handler.sendMessage(message);
                }

                @Override
                public final void onError(Exception ex) {
                    Message message = new Message();
                    message.what = WHAT_LOGIN;
                    message.arg1 = RESULT_FAIL;
                    message.obj = ex;
                    handler.sendMessage(message);
                }
            });
        } else {// try login first
            UserPojo user = app.getCurrentUser();
            // Logs in with the uid as the user name. Both callbacks post their work to handler:
            // success loads the first page, and failure ends the refresh and shows the failed
            // state with an empty list.
            EMChatManager.getInstance().login(String.valueOf(user.uid), user.hxPassword, new EMCallBack() {

                public void onError(final int errorCode, final String message) {
                    handler.post(new Runnable() {
                        public void run() {
                            setRefreshingState(false);
                            userAdapter.markLoadFailed();
                            userList.clear();
                            userAdapter.setUsers(userList);
                        }
                    });
                }

                public void onProgress(int arg0, String arg1) {
                }

                public void onSuccess() {
                    handler.post(new Runnable() {
                        public void run() {
                            loadUserPage();
                        }
                    });
                }
            });
        }

        // Starts the refreshing indicator through handler for every start path. Result and failure
        // paths clear it with setRefreshingState(false), except when a load-more is in progress.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setRefreshingState(true);
            }
        });

        registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
        registerUiReceiver("local.BLACKLIST_CHANGE_ACTION");
        registerUiReceiver("local.UPDATE_NEW_MSG_COUNT_ACTION");
    }

    /**
     * Sets the three header buttons (back, search, notice); the notice button uses the dot variant
     * while the app-wide unread count is above 0. Called on resume, after the popup closes and on
     * later news changes.
     */
    private void updateHeaderIcons() {
        if (GuideMasterApp.getInstance().getTotalUnreadCount() > 0) {
            setImageButtons(new int[] {R.drawable.go_back_selector, R.drawable.search_icon_selector,
                    R.drawable.header_notice_icon_dot_selector});
        } else {
            setImageButtons(new int[] {R.drawable.go_back_selector, R.drawable.search_icon_selector,
                    R.drawable.header_notice_icon_selector});
        }
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        String action = intent.getAction();
        // On a news change while newMsgCount is 0, the count is sampled again and, if the popup is
        // hidden, it drops under the notice button and is dismissed after new_msg_notice_show_time
        // ms, after which the icons are refreshed. If the sampled count is still 0, the next news
        // change shows the popup again; once it is above 0, news changes only refresh the icons.
        if ("local.MYNEWS_CHANGE_ACTION".equals(action) && newMsgCount == 0) {
            newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
            if (!newMsgPopup.isShowing()) {
                newMsgPopup.showAsDropDown(findViewById(R.id.third_mixed_btn),
                        DisplayUtil.dpToPx(this, -41.0F),
                        (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        newMsgPopup.dismiss();
                        updateHeaderIcons();
                    }

                }, getResources().getInteger(R.integer.new_msg_notice_show_time));
            }
        } else if ("local.MYNEWS_CHANGE_ACTION".equals(action)) {
            updateHeaderIcons();
        }

        // Resyncs the sampled count; if it becomes 0, the next news change shows the popup again.
        if ("local.UPDATE_NEW_MSG_COUNT_ACTION".equals(action)) {
            newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        }

        // The blacklist changed: reload from page 1, which replaces the list in handleMessage.
        if ("local.BLACKLIST_CHANGE_ACTION".equals(action)) {
            pageIndex = 0;
            loadUserPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateHeaderIcons();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_LIST:
                switch (msg.arg1) {
                    case RESULT_OK:
                        // pageIndex 1 marks a fresh load (the first one, a pull-to-refresh or the
                        // blacklist broadcast), so old rows are dropped before appending.
                        if (pageIndex == 1) {
                            userList.clear();
                        }
                        PagedResult list = (PagedResult) msg.obj;
                        userList.addAll(list.list);

                        // Example: page 1 of 3 keeps load-more on; page 3 of 3, or 0 of 0 for an
                        // empty blacklist, turns it off.
                        if (list.page.currPage >= list.page.totalPage) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }

                        userAdapter.setUsers(userList);
                        // The footer and the pull-to-refresh indicator are stopped separately,
                        // depending on which one is active.
                        if (listView.isLoadingMore()) {
                            listView.stopLoadMore();
                        } else {
                            setRefreshingState(false);
                        }

                        break;
                    case RESULT_FAIL:
                        // A failure clears all rows, including earlier pages, and turns off
                        // load-more. pageIndex keeps its advanced value, so only a pull-to-refresh
                        // or the blacklist broadcast restarts from page 1.
                        userAdapter.markLoadFailed();
                        userList.clear();
                        userAdapter.setUsers(userList);
                        listView.setPullLoadEnable(false);
                        if (listView.isLoadingMore()) {
                            listView.stopLoadMore();
                        } else {
                            setRefreshingState(false);
                        }
                        break;
                }
                break;
            case WHAT_LOGIN:
                switch (msg.arg1) {
                    case RESULT_OK:
                        // Credentials arrived: store the password and uuid on the current user,
                        // persist the user with AvatarHelper.saveUser, then log in. As in
                        // onCreate, success loads the first page and failure shows the failed,
                        // empty list.
                        GuideMasterApp app = GuideMasterApp.getInstance();
                        HxAccountPojo acc = (HxAccountPojo) msg.obj;
                        UserPojo user = app.getCurrentUser();
                        user.hxPassword = acc.getHxPassword();
                        user.hxUuid = acc.getHxUuid();
                        AvatarHelper.saveUser(user);

                        EMChatManager.getInstance().login(String.valueOf(user.uid), user.hxPassword, new EMCallBack() {

                            public void onError(final int errorCode, final String message) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        setRefreshingState(false);
                                        userAdapter.markLoadFailed();
                                        userList.clear();
                                        userAdapter.setUsers(userList);
                                    }
                                });
                            }

                            public void onProgress(int arg0, String arg1) {
                            }

                            public void onSuccess() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        loadUserPage();
                                    }
                                });
                            }
                        });
                        break;
                    case RESULT_FAIL:
                        final Exception ex = (Exception) msg.obj;
                        // For ERROR_CODE_NOT_READY the credentials request is sent again after
                        // 3000 ms, and its result comes back into this same switch. Retries
                        // therefore repeat every 3 seconds for as long as that code is returned.
                        if (ex instanceof StatusException
                                && ((StatusException) ex).getStatusCode() == ERROR_CODE_NOT_READY) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HxUserInfoRequest hxUserReq = new HxUserInfoRequest();
                                    hxUserReq.send(new Callback() {
                                        public final void onSuccess(BasePojo result) {
                                            HxAccountPojo account = (HxAccountPojo) result;
                                            Message message = new Message();
                                            message.what = WHAT_LOGIN;
                                            message.arg1 = RESULT_OK;
                                            message.obj = account;
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public final void onError(Exception ex) {
                                            Message message = new Message();
                                            message.what = WHAT_LOGIN;
                                            message.arg1 = RESULT_FAIL;
                                            message.obj = ex;
                                            handler.sendMessage(message);
                                        }
                                    });
                                }
                            }, 3000);
                        } else {
                            // Any other error ends the refresh and shows the failed, empty list.
                            handler.post(new Runnable() {
                                public void run() {
                                    setRefreshingState(false);
                                    userAdapter.markLoadFailed();
                                    userList.clear();
                                    userAdapter.setUsers(userList);
                                }
                            });
                        }
                        break;
                }
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * Requests the next page. On a fresh load pageIndex goes from 0 to 1, then to 2, 3 and so on
     * for each load-more, with PAGE_SIZE rows per page. Results are posted as WHAT_LIST messages,
     * and the error message carries no obj.
     */
    final void loadUserPage() {
        GetBlackListRequest userReq = new GetBlackListRequest();
        userReq.getPage().setIndex(++pageIndex);
        userReq.getPage().setCount(PAGE_SIZE);
        userReq.send(new Callback() {

            public final void onSuccess(BasePojo result) {
                PagedResult pagedResult = (PagedResult) result;
                Message message = new Message();
                message.what = WHAT_LIST;
                message.arg1 = RESULT_OK;
                message.obj = pagedResult;
                handler.sendMessage(message);
            }

            @Override
            public final void onError(Exception ex) {
                Message message = new Message();
                message.what = WHAT_LIST;
                message.arg1 = RESULT_FAIL;
                handler.sendMessage(message);
                CrashLogger.logError("get user follow list server error:" + ex.getMessage());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Header buttons follow the order in updateHeaderIcons: the first goes back, the third
            // (notice) opens the index page, and the second (search) opens user search.
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.third_mixed_btn:
                PageNavigator.openIndex(this);
                break;
            case R.id.second_mixed_btn:
                PageNavigator.openSearch(this, SearchResult.SEARCH_TYPE_USER, 0);
                break;
        }
    }
}
