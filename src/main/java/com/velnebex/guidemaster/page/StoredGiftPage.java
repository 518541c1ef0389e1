/*
 * Shows the gifts the user has received as a paged list that loads more when pulled up.
 * loadStoredGifts requests the next page through the shared pageIndex counter. Its callback posts
 * a message with what 0 and arg1 msgLoaded or msgFailed to the page's handler, so all list changes
 * happen in handleMessage. Each loaded page is appended to gifts, and load-more is turned off once
 * the current page reaches the total. A failure hides the list and shows the empty button with an
 * error text.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.ReceivedGiftListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.adapter.GiftListAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;

import java.util.ArrayList;

/**
 * 已领取礼包的列表显示页面
 */
public class StoredGiftPage extends BaseActivity {
    /**
     * Made visible when the first page is empty or when any load fails.
     */
    private ScaleRadioButton emptyButton;
    GiftListAdapter adapter;
    /**
     * Accumulates every loaded page, and the adapter is given this same list.
     */
    private ArrayList<GiftPojo> gifts;
    private XListView listView;
    /**
     * Set on the first load-more, so later results take the append branch in handleMessage instead
     * of the first-page branch.
     */
    boolean refreshed;
    /**
     * Pre-incremented before each request, so the first request asks for page 1 and each load-more
     * asks for the next page.
     */
    private int pageIndex = 0;

    private final int pageSize = 10;
    private final int initialIndex = 0;
    /**
     * This value and currentPage are taken from each loaded page and compared to decide whether
     * more pages remain.
     */
    private int totalPages; //总页面数
    private int currentPage;  //当前页面数
    private final int msgLoaded = 5;
    private final int msgFailed = 6;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String age = getText(R.string.page_title_stored_gift).toString();
        showPageWithLayoutId(age, R.layout.main_game_gift,
                new int[] {R.drawable.go_back_selector});

        emptyButton = (ScaleRadioButton) findViewById(R.id.no_data_button);

        gifts =  new ArrayList<>();
        listView = (XListView) findViewById(R.id.gift_xListView);
        adapter = new GiftListAdapter(this, gifts);
        listView.setAdapter(adapter);
        // Pull-to-refresh is off, which is why onRefresh does nothing; only pull-up loading
        // fetches data.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        listView.setDivider(null);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loadStoredGifts();
                refreshed = true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list view counts a header row before the first gift, so position is shifted
                // back by one.
                PageNavigator.openGiftDetail(StoredGiftPage.this, adapter.getGift(position - 1));
                //header add 1

            }
        });

        // Loads the first page while refreshed is still false, so an empty result shows the empty
        // button.
        loadStoredGifts();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                switch (msg.arg1) {
                    case msgLoaded: {
                        PagedResult<GiftPojo> page = (PagedResult<GiftPojo>) msg.obj;
                        totalPages = page.page.totalPage;
                        currentPage = page.page.currPage;
                        gifts.addAll(page.list);

                        // Load-more stays available only while currPage is below totalPage; for
                        // example, page 3 of 3 turns it off.
                        if (currentPage >= totalPages) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }

                        if (refreshed) {
                            int oldCnt = adapter.getCount();
                            adapter.setGifts(gifts);
                            int cnt = adapter.getCount();
                            // The i != -1 check skips index -1 when oldCnt is 0.
                            for (int i = oldCnt - 1; i < cnt - oldCnt; ++i) {
                                if(i != -1){
                                    adapter.getView(i, null, null);
                                }
                            }
                        } else {
                            // On the first load, an empty page shows the empty button instead of
                            // updating the adapter.
                            if (page.list.size() == 0) {
                                emptyButton.setVisibility(View.VISIBLE);
                            } else {
                                adapter.setGifts(gifts);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // Ends the load-more indicator whether the page brought new gifts or none.
                        listView.stopLoadMore();
                        return super.handleMessage(msg);
                    }
                    case msgFailed: {
                        // A failure on any page, first or later, hides the whole list, including
                        // gifts already shown.
                        emptyButton.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        emptyButton.setText(R.string.error_load_fail);
                        Toast.makeText(this, getText(R.string.gift_get_stored_gift_list_fial), Toast.LENGTH_SHORT).show();
                        // Turning off pull-up loading stops further attempts, and pageIndex has
                        // already moved past the failed page.
                        listView.setPullLoadEnable(false);
                        listView.stopLoadMore();
                        return super.handleMessage(msg);
                    }

                }
                return super.handleMessage(msg);
            }
        }
        return super.handleMessage(msg);
    }

    private void loadStoredGifts() {
        ReceivedGiftListRequest request = new ReceivedGiftListRequest();
        request.getPage().setCount(pageSize);
        // The increment happens before sending, so a failed request still advances the page number
        // and that page is not requested again.
        request.getPage().setIndex(++pageIndex);
        request.send(new Callback() {
            @Override
            public void onError(Exception e) {
                Message message = new Message();
                message.what = 0;
                message.arg1 = msgFailed;
                // Results are handed to the handler instead of touching views inside the callback.
                StoredGiftPage.this.handler.sendMessage(message);
                CrashLogger.logError("get stored gift list server error:" + e.getMessage());
            }

            @Override
            public void onSuccess(BasePojo result) {
                // The result is cast to PagedResult<GiftPojo> without a check, and handleMessage
                // casts it back from msg.obj.
                PagedResult<GiftPojo> wrap = (PagedResult<GiftPojo>) result;
                Message message = new Message();
                message.what = 0;
                message.arg1 = msgLoaded;
                message.obj = wrap;
                StoredGiftPage.this.handler.sendMessage(message);
            }
        });
    }


}
