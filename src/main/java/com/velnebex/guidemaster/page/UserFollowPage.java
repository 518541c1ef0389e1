/*
 * Shows, ten at a time, the users followed by the user id passed in the "vid" intent extra.
 * Network callbacks do not touch views: each one builds a Message whose what names the request
 * (follow list or recommendations) and whose arg1 names the outcome, sends it to handler, and
 * handleMessage applies it. pageIndex is the shared paging state; callers reset it to 0 before a
 * full reload, and loadFollowUsers pre-increments it, so page 1 replaces the list and later pages
 * append. An empty page offers a recommended-users dialog while the first-in preference is still
 * true. Broadcasts keep the unread icon and the followed list current.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.IdHolder;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddFollowUsersRequest;
import com.velnebex.guidemaster.io.remote.promise.request.RecommendUserListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UserFollowListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.adapter.UserFollowAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.RecommendUserDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 个人中心->关注页面
 */
public class UserFollowPage extends BaseActivity {
    /**
     * Page size used for both the follow list and the recommendation request.
     */
    private final int pageSize = 10;
    private XListView listView;
    /**
     * Last page index requested; 0 means the next load fetches page 1 and replaces the shown rows.
     */
    int pageIndex;
    private ArrayList<UserPojo> followUsers;
    UserFollowAdapter followAdapter;

    PopupWindow newMsgPopup;
    /**
     * Unread count as last recorded; the new-message popup shows only when a change broadcast
     * arrives while this is 0.
     */
    private int lastNewMsgCount;
    /**
     * what values that tell handleMessage which request a Message answers.
     */
    private final int whatFollowList = 0;
    private final int whatRecommend = 1;
    /**
     * arg1 values carrying the outcome of that request.
     */
    private final int resultSuccess = 5;
    private final int resultError = 6;

    /**
     * Swaps only the third header image: a dot variant of the notice icon while any message is
     * unread, the plain one otherwise.
     */
    final void updateHeaderButtons() {
        if (GuideMasterApp.getInstance().getTotalUnreadCount() > 0) {
            setImageButtons(new int[] {
                    R.drawable.go_back_selector, R.drawable.top_header_search_selector,
                    R.drawable.header_notice_icon_dot_selector
            });
        } else {
            setImageButtons(new int[] {
                    R.drawable.go_back_selector, R.drawable.top_header_search_selector,
                    R.drawable.header_notice_icon_selector
            });
        }
    }

    final void loadFollowUsers() {
        UserFollowListRequest request = new UserFollowListRequest();
        // The user whose follows are shown, as the caller passed it.
        request.getTypedParam().setOuid(getIntent().getIntExtra("vid", 0));
        // The index is raised before sending, whatever the outcome. Example: after a reset to 0
        // this call asks for page 1, and a later load-more asks for page 2.
        request.getPage().setCount(pageSize);
        request.getPage().setIndex(++pageIndex);

        // Both callbacks only post a Message, leaving all list and view updates to handleMessage.
        request.send(new Callback() {
            @Override
            public final void onSuccess(final BasePojo result) {
                PagedResult page = (PagedResult) result;
                Message m = new Message();
                m.what = whatFollowList;
                m.arg1 = resultSuccess;
                m.obj = page;
                handler.sendMessage(m);
            }

            @Override
            public final void onError(final Exception e) {
                Message m = new Message();
                m.what = whatFollowList;
                m.arg1 = resultError;
                handler.sendMessage(m);

                // The error is logged after the error Message is already sent.
                CrashLogger.logError("get user follow list server error:" + e.getMessage());
            }
        });
    }

    @Override
    protected final void handleBroadcast(final Context context, final Intent intent) {
        super.handleBroadcast(context, intent);
        String action = intent.getAction();
        if ("local.MYNEWS_CHANGE_ACTION".equals(action)) {
            // Only a change arriving while the recorded count is 0 shows the popup; otherwise only
            // the header icon is refreshed.
            if (lastNewMsgCount == 0) {
                // The isShowing check keeps a second broadcast from showing the popup again and
                // queueing another delayed dismiss.
                if (!newMsgPopup.isShowing()) {
                    newMsgPopup.showAsDropDown(findViewById(R.id.third_mixed_btn),
                            DisplayUtil.dpToPx(this, -41),
                            (int)getResources().getDimension(R.dimen.popupwindow_question_x_offset));
                    // After the configured show time the popup closes and the header icon is
                    // brought up to date.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            newMsgPopup.dismiss();
                            updateHeaderButtons();
                        }
                    }, getResources().getInteger(R.integer.new_msg_notice_show_time));
                }
                // Recording the new count stops later change broadcasts from showing the popup
                // until the count is recorded as 0 again.
                lastNewMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
            } else {
                updateHeaderButtons();
            }
        }

        if ("local.UPDATE_NEW_MSG_COUNT_ACTION".equals(action)) {
            // Records the current count without showing anything, so the popup rule above compares
            // against fresh data.
            lastNewMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        }

        if ("local.FOLLOW_CHANGE_ACTION".equals(action)) {
            UserPojo userPojo = (UserPojo)intent
                    .getParcelableExtra("userPojo");
            // A user whose isFollow is 0 is removed from the list; otherwise the user is inserted
            // at the top.
            if(userPojo != null && userPojo.isFollow == 0) {
                int j = -1;
                // Linear search by uid that stops at the first match; with no match j stays -1 and
                // nothing is removed.
                for (int i = 0; i < followUsers.size(); i++) {
                    UserPojo existUser = followUsers.get(i);
                    if(userPojo.uid.equals(existUser.uid)) {
                        j = i;
                        break;
                    }
                }
                if(j != -1) {
                    followUsers.remove(j);
                }
            } else {
                followUsers.add(0,userPojo);
            }
            // The adapter is handed the same list after each change so it redraws.
            followAdapter.setUsers(followUsers);
        }
    }

    @Override
    public boolean handleMessage(final Message m) {
        switch (m.what) {
        case whatFollowList:
            switch (m.arg1) {
            case resultSuccess:
                // Page 1 replaces the existing rows; any later page is appended to them.
                if (pageIndex == 1) {
                    followUsers.clear();
                }
                PagedResult page = (PagedResult)m.obj;
                // Any empty page, not only the first, can trigger the recommendation request, but
                // only while the first-in preference is true; onPause turns it false.
                if(page.list.size() == 0) {
                    boolean isFirstIn = GuideMasterApp.getInstance().getPrefs()
                            .getBoolean("pref_is_first_in_user_follow",true);
                    if(isFirstIn) {
                        RecommendUserListRequest request = new RecommendUserListRequest();
                        request.getPage().setCount(pageSize);
                        // Recommendations are always fetched from page 1 with the same page size.
                        request.getPage().setIndex(1);
                        request.send(new Callback() {
                            @Override
                            public final void onSuccess(final BasePojo result) {
                                PagedResult page = (PagedResult)result;
                                Message m = new Message();
                                m.what = whatRecommend;
                                m.arg1 = resultSuccess;
                                m.obj = page;
                                handler.sendMessage(m);
                            }

                            @Override
                            public final void onError(final Exception e) {
                                Message m = new Message();
                                m.what = whatRecommend;
                                m.arg1 = resultError;
                                // The exception rides along in the Message; the whatRecommend
                                // branch below handles only resultSuccess, so an error Message
                                // shows nothing.
                                m.obj = e;
                                handler.sendMessage(m);
                            }
                        });
                    }
                }
                followUsers.addAll(page.list);
                followAdapter.setUsers(followUsers);
                // Load-more stays on only while pages remain. Example: currPage 2 of totalPage 3
                // keeps it on, and 3 of 3 turns it off.
                if (page.page.currPage.intValue() >= page.page.totalPage
                        .intValue()) {
                    listView.setPullLoadEnable(false);
                } else {
                    listView.setPullLoadEnable(true);
                }
                // Stops whichever indicator started this load: the list's load-more footer, or
                // else the page's pull-to-refresh state.
                if (listView.isLoadingMore()) {
                    listView.stopLoadMore();
                } else {
                    setRefreshingState(false);
                }
                break;
            case resultError:
                // On failure the list is emptied and load-more is turned off; pageIndex is not
                // reset, so only a refresh, which sets it to 0, starts again from page 1.
                followAdapter.setLoadFailed();
                followUsers.clear();
                followAdapter.setUsers(followUsers);
                listView.setPullLoadEnable(false);
                if (listView.isLoadingMore()) {
                    listView.stopLoadMore();
                } else {
                    setRefreshingState(false);
                }
                break;
            default:
                break;
            }

            break;
        case whatRecommend:
            switch (m.arg1) {
            case resultSuccess:
                // The recommended users are copied into a new list for the dialog, separate from
                // followUsers.
                ArrayList<UserPojo> recommends = new ArrayList<UserPojo>();
                PagedResult page = (PagedResult)m.obj;
                recommends.addAll(page.list);
                RecommendUserDialog dialog = new RecommendUserDialog(this, recommends);
                // The confirm listener runs the follow action. With nothing selected, only a
                // toast is shown and nothing is sent.
                dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RecommendUserDialog recommendUserDialog = (RecommendUserDialog)dialog;
                        int selectCount = recommendUserDialog.getSelectedUids().size();
                        if(selectCount != 0) {
                            // Two analytics events are sent: one with the selection count and one
                            // marking the confirm action.
                            MobclickAgent.onEvent(UserFollowPage.this,"myzone_followcommend",""+selectCount);

                            MobclickAgent.onEvent(UserFollowPage.this,"myzone_followcommend",
                                    "confirm");

                            // The progress indicator is started through handler; both request
                            // callbacks below close it with hideProgressDialog.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showDownloadProgress(false);
                                }
                            });
                            final ArrayList<Integer> selectedIds = recommendUserDialog.getSelectedUids();
                            // The selected ids are wrapped in IdHolder objects for the app-level
                            // follow list, which is updated before the server answers; the request
                            // itself takes the raw ids.
                            ArrayList<IdHolder> idHolders = new ArrayList<IdHolder>();
                            for (Integer i : selectedIds) {
                                IdHolder holder = new IdHolder();
                                holder.id = i;
                                idHolders.add(holder);
                            }
                            GuideMasterApp.getInstance().addFollowUsers(idHolders);
                            AddFollowUsersRequest req = new AddFollowUsersRequest();
                            req.typedParam().setFollowUserIds(selectedIds);
                            req.send(new Callback() {

                                @Override
                                public void onSuccess(BasePojo result) {
                                    // Server callbacks switch to the main thread before touching
                                    // the dialog, toasts or the list.
                                    ThreadUtil.runOnMain(new Runnable() {

                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            // The dialog is closed only on success; on error it
                                            // stays open behind the toast.
                                            dialog.dismiss();
                                            Toast.makeText(UserFollowPage.this,
                                                    GuideMasterApp.getInstance().getResources().getString(
                                                            R.string.state_follow_success), Toast.LENGTH_SHORT).show();
                                            // Resets paging so the reload fetches page 1 and
                                            // replaces the list with one that includes the newly
                                            // followed users.
                                            pageIndex = 0;
                                            loadFollowUsers();
                                            setRefreshingState(true);
                                        }
                                    });
                                }

                                @Override
                                public void onError(Exception e) {
                                    ThreadUtil.runOnMain(new Runnable() {

                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            Toast.makeText(
                                                    UserFollowPage.this,
                                                    GuideMasterApp.getInstance().getResources()
                                                            .getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        } else {
                            // With nothing selected the dialog stays open and only a toast is
                            // shown.
                            ThreadUtil.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(
                                            UserFollowPage.this,
                                            GuideMasterApp.getInstance().getResources()
                                                    .getString(R.string.error_at_least_select_one), Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                    }
                }).setCancelListener(new View.OnClickListener() {

                    // Skipping only logs an analytics event; no request is sent.
                    @Override
                    public void onClick(View arg0) {
                        MobclickAgent.onEvent(UserFollowPage.this,"myzone_followcommend",
                                "skip");

                    }
                }).show();
            default:
                break;
            }
            break;
        default:
            break;
        }
        // The base handler runs after this one for every message.
        return super.handleMessage(m);
    }

    @Override
    public void onClick(final View v) {
        // first_mixed_btn closes the page, second_mixed_btn opens search with the arguments 4 and
        // 0, and third_mixed_btn opens the index page.
        switch (v.getId()) {
        case R.id.first_mixed_btn:
            finish();
            break;
        case R.id.second_mixed_btn:
            PageNavigator.openSearch(UserFollowPage.this,
                    4, 0);
            break;
        case R.id.third_mixed_btn:
            PageNavigator.openIndex(UserFollowPage.this);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(
                R.string.page_title_follow), R.layout.main_user_follow);
        // The list is created before the adapter and receivers, because handleMessage and
        // handleBroadcast mutate it directly.
        followUsers = new ArrayList<UserPojo>();

        followAdapter = new UserFollowAdapter(this, followUsers);
        listView = (XListView)this.findViewById(R.id.listView);
        listView.setAdapter(followAdapter);
        // The list's own pull-to-refresh is off; refresh goes through the page-level listener set
        // below, and the list keeps only load-more.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        listView.setDivider(null);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Load-more requests the page after pageIndex and appends it.
                loadFollowUsers();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                MobclickAgent.onEvent(UserFollowPage.this, "myzone_followlist");
                // position is shifted down by one before looking up the user, and the chat page
                // opens for that user.
                UserPojo pojo = followAdapter.getUser(arg2 - 1);
                PageNavigator.openChat(UserFollowPage.this, pojo);
            }
        });
        setPullRefreshListener(new PullRefreshListener() {
            @Override
            public void onRefreshStarted(final View view) {
                // A pull refresh resets paging, so the reload replaces the list from page 1.
                pageIndex = 0;
                loadFollowUsers();
            }
        }, new View[] {
            listView
        });

        // Baseline unread count for the popup rule in handleBroadcast.
        lastNewMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        View view = this.getLayoutInflater().inflate(R.layout.popupwindow_new_msg_notice, null,
                true);
        // Popup sized 60 by 37 dp; it is shown under the third header button when new messages
        // arrive.
        newMsgPopup = new PopupWindow(view, DisplayUtil.dpToPx(this, 60), DisplayUtil.dpToPx(this,
                37), true);
        newMsgPopup.setBackgroundDrawable(new BitmapDrawable());
        newMsgPopup.setOutsideTouchable(false);
        newMsgPopup.setAnimationStyle(R.style.PopupAnimationRight);

        // pageIndex starts at 0, so this first load fetches page 1, and the refreshing indicator
        // is turned on through handler.
        loadFollowUsers();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setRefreshingState(true);
            }
        });

        // These three actions are the ones handleBroadcast acts on.
        registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
        registerUiReceiver("local.FOLLOW_CHANGE_ACTION");
        registerUiReceiver("local.UPDATE_NEW_MSG_COUNT_ACTION");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After the first pause the first-in preference is false, so the recommendation dialog is
        // no longer offered on an empty page.
        GuideMasterApp.getInstance().getPrefs().edit()
                .putBoolean("pref_is_first_in_user_follow",false).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The unread count may have changed while the page was hidden, so the header icon is
        // refreshed on each resume.
        updateHeaderButtons();
    }
}
