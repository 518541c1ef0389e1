/*
 * Shows a paged gift list fetched with ReceivedGiftListRequest, with pull-to-refresh and
 * load-more. refresh resets the page counter and calls loadGifts, which sends the next page index.
 * The callback posts a message that handleMessage uses to replace or extend giftList, toggle
 * load-more and stop the indicators. A "local.SET_REFRESHING_ACTION" broadcast marks the start of
 * a refresh and also follows each handled result. When no user is logged in, no request is sent.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.ReceivedGiftListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.adapter.GiftListAdapter;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class StoreGiftListSection extends XListView implements Handler.Callback, PullRefreshListener {

    /**
     * Because loadGifts pre-increments pageIndex, resetting it to 0 makes the next request ask for
     * page 1.
     */
    private final int firstPage = 0;
    private int pageIndex;

    private Integer totalPage;
    private Integer currentPage;
    private final int pageSize = 10;

    /**
     * Result codes are carried in msg.arg1, and msg.what is always 0 for these messages.
     */
    private final int successCode = 5;
    private final int failCode = 6;

    private ArrayList<GiftPojo> giftList;
    private GiftListAdapter adapter;
    private Handler handler = new Handler(this);

    private boolean loadFailed;
    private boolean loadingMore;

    public StoreGiftListSection(Context context) {
        super(context);
        giftList = new ArrayList<GiftPojo>();
        adapter = new GiftListAdapter(getContext(), giftList);
        setAdapter(adapter);
        // Both pull modes start disabled; load-more is turned on only after a reply reports more
        // pages.
        setPullRefreshEnable(false);
        setStoredGiftPullLoadEnable(false);

        //去除listView中默认的分割线
        setDivider(null);
        // Load-more sends a request for the next page index and then marks loadingMore.
        setXListViewListener(new XListViewListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                loadGifts();
                loadingMore = true;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positon,
                                    long id) {
                // Subtracts one from the list position to get the adapter index, e.g. position 1
                // opens the first gift.
                MobclickAgent.onEvent(getContext(), "gift_list", String.valueOf(adapter.getGift(positon - 1).id));
                PageNavigator.openGiftDetail(getContext(), adapter.getGift(positon - 1));
            }
        });
    }

    private void loadGifts() {
        // Without a login, both indicators stop, no request is sent and pageIndex is left
        // unchanged.
        if(!GuideMasterApp.getInstance().isLoggedIn()){
            stopRefresh();
            stopLoadMore();
            return;
        }

        ReceivedGiftListRequest request = new ReceivedGiftListRequest();
        request.getPage().setCount(pageSize);
        // The counter is pre-incremented: after refresh, 0 becomes 1, and each load-more then asks
        // for 2, 3 and so on.
        request.getPage().setIndex(++pageIndex);
        request.send(new Callback() {
            @Override
            public final void onSuccess(BasePojo basePojo) {
                PagedResult ret = (PagedResult) basePojo;
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = successCode;
                msg.obj = ret;
                handler.sendMessage(msg);
            }

            @Override
            public final void onError(Exception e) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = failCode;
                handler.sendMessage(msg);
                CrashLogger.logError("get stored gift list server error:" + e.getMessage());
            }
        });
    }

    public final void refresh() {
        // The counter is reset even when logged out, so the next load after login starts from page
        // 1.
        pageIndex = firstPage;

        if(!GuideMasterApp.getInstance().isLoggedIn()) {
            adapter.setGifts(new ArrayList<GiftPojo>());
            adapter.notifyDataSetChanged();
            stopLoadMore();
            stopRefresh();
            return;
        }

        // isRefresh true announces that a refresh has started; the broadcast sent later in
        // handleMessage carries no extra.
        Intent setRefreshIntent = new Intent("local.SET_REFRESHING_ACTION");
        setRefreshIntent.putExtra("isRefresh",true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(setRefreshIntent);
        loadGifts();
        setStoredGiftPullLoadEnable(false);
    }

    public final void reload() {
        refresh();
    }

    @Override
    public boolean handleMessage(Message msg) {
        Intent  setCancelRefreshIntent;
        switch (msg.what) {
            case 0:
                switch (msg.arg1) {
                    case successCode:
                        // Page 1 replaces the list, while later pages are appended to it.
                        if(pageIndex == 1){
                            giftList.clear();
                        }
                        loadFailed = false;
                        PagedResult ret = (PagedResult) msg.obj;
                        totalPage = ret.page.totalPage;
                        currentPage = ret.page.currPage;
                        giftList.addAll(ret.list);
                        adapter.setItemCount(ret.page.totalCount);
                        // Example: currPage 2 of totalPage 3 keeps load-more on, and 3 of 3 turns
                        // it off.
                        if (currentPage >= totalPage) {
                            setStoredGiftPullLoadEnable(false);
                        } else {
                            setStoredGiftPullLoadEnable(true);
                        }
                        if (loadingMore) {
                            int oldCount = adapter.getCount();
                            adapter.setGifts(giftList);
                            int newCount = adapter.getCount();
                            for (int i = oldCount - 1; i < newCount - oldCount; i++) {
                                if (i == -1) {
                                    continue;
                                }
                                adapter.getView(i, null, null);
                            }
                        } else {
                            adapter.setGifts(giftList);
                        }

                        // Only one indicator is stopped, checked in the order load-more first,
                        // then refresh.
                        if (isLoadingMore()) {
                            stopLoadMore();
                        } else if (isRefreshing()) {
                            stopRefresh();
                        }
                        break;
                    case failCode:
                        // A failure empties the list and disables load-more whatever page was
                        // requested.
                        adapter.setLoadFailed();
                        giftList.clear();
                        adapter.setGifts(giftList);
                        setStoredGiftPullLoadEnable(false);

                        if (isLoadingMore()) {
                            stopLoadMore();
                        } else if (isRefreshing()) {
                            stopRefresh();
                        }
                        loadFailed = true;
                        break;

                    default:
                        break;
                }
                // Sent for every what 0 message, whether it reports success or failure.
                setCancelRefreshIntent = new Intent("local.SET_REFRESHING_ACTION");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(setCancelRefreshIntent);
                break;

            default:
                break;
        }
        // Always returns false.
        return false;
    }

    @Override
    public void onRefreshStarted(View v) {
        refresh();
    }

    /**
     * Toggles load-more and gives the footer a white background when it is enabled and a
     * transparent one when it is not.
     */
    public void setStoredGiftPullLoadEnable(boolean enable){
        setPullLoadEnable(enable);
        if(enable){
            setFooterViewBackground(R.color.white);
        }else{
            setFooterViewBackground(android.R.color.transparent);
        }
    }
}
