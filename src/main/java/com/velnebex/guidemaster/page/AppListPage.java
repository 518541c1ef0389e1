/*
 * Shows a paged list of apps for a game, fetched ten rows per request and appended into one list
 * that the adapter displays. onCreate picks the title from the "type" extra, wires the list view
 * and requests the first page, and each later page is requested from the list's load-more
 * callback. The request callbacks only post messages to handler, so all list and view changes
 * happen in handleMessage, which turns load-more on or off by comparing the current page against
 * the total. needRebind decides whether a result switches between the empty view and the list or
 * only appends rows; onResume sets it again, and broadcasts redraw the adapter.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.GetAppInfoListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.adapter.AppListAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;

import java.util.ArrayList;

/**
 * Intent extras: "type" : list type (1 is the assistant list), "gameId" : game id
 */
public class AppListPage extends BaseActivity {

    /**
     * Placeholder until onCreate reads the intent, where a missing "type" becomes 1 rather than
     * this value.
     */
    private final int TYPE_NONE = 0;

    /**
     * arg1 codes carried by messages whose what is 0; handleMessage switches on them.
     */
    private final int MSG_LOAD_SUCCESS = 5;
    private final int MSG_LOAD_FAIL = 6;

    /**
     * Rows per request, sent as the page count.
     */
    private final int PAGE_SIZE = 10;

    private AppListAdapter adapter;

    private TextView emptyText;
    private ScaleRadioButton noDataButton;
    private int listType = TYPE_NONE;
    /**
     * True until a non-empty page has been shown. While true, a result chooses between the empty
     * view and the list; after that, results only append rows. Set again on every resume.
     */
    private boolean needRebind = true;

    XListView appListView;

    private int gameId;
    private ArrayList<AppPojo> appList;
    private int totalPage;
    private int currPage;
    /**
     * Last requested page index. It starts at 0, so the first request asks for page 1; loadAppList
     * increments it before each send and nothing in this class resets it.
     */
    private int pageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A missing "type" means the assistant list (1); a missing gameId is sent as 0.
        listType = getIntent().getIntExtra("type", 1);
        gameId = getIntent().getIntExtra("gameId", 0);

        if (listType == 1) {
            showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_assistant),
                    R.layout.main_app_list, new int[] {R.drawable.go_back_selector});
        } else {
            showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_game_download),
                    R.layout.main_app_list,
                    new int[] {R.drawable.go_back_selector});
        }


        // The same list instance is given to the adapter and appended to in handleMessage, so
        // pages pile up in request order.
        appList = new ArrayList<AppPojo>();
        emptyText = (TextView) findViewById(R.id.plugin_text);
        noDataButton = (ScaleRadioButton) findViewById(R.id.no_data_button);
        adapter = new AppListAdapter(this, appList, listType);
        appListView = (XListView) findViewById(R.id.app_xListView);
        // Pull-to-refresh and load-more both start off; load-more is enabled only after a page
        // reports that more pages remain.
        appListView.setPullRefreshEnable(false);
        appListView.setAdapter(adapter);
        appListView.setPullLoadEnable(false);
        appListView.setDivider(null);
        appListView.setXListViewListener(new XListView.XListViewListener() {

            @Override
            public void onLoadMore() {
                // Skips the request while the list view reports a load in progress, so one gesture
                // does not advance pageIndex twice.
                if (!appListView.isLoadingMore()) {
                    loadAppList();
                }
            }

            @Override
            public void onRefresh() {
            }
        });

        // First page request; the list stays empty until handleMessage receives the result.
        loadAppList();

        setPullRefreshViews(new View[] {appListView});

        // When this action arrives, handleBroadcast redraws the adapter.
        registerUiReceiver("local.APP_ADD_ACTION");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes the next load result check the empty state again, and redraws the rows already
        // loaded.
        needRebind = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Pre-increments pageIndex, so successive calls send pages 1, 2, 3 and so on, each with
     * PAGE_SIZE rows. Both outcomes are forwarded to handler as what 0 messages, so handleMessage
     * applies them.
     */
    private void loadAppList() {
        GetAppInfoListRequest appListReq = new GetAppInfoListRequest();
        appListReq.getRequestParam().setType(listType);
        appListReq.getRequestParam().setGameId(gameId);
        appListReq.getPage().setIndex(++pageIndex);
        appListReq.getPage().setCount(PAGE_SIZE);
        appListReq.send(new Callback() {
            @Override
            public final void onSuccess(BasePojo result) {
                PagedResult pagedResult = (PagedResult) result;
                Message message = new Message();
                message.what = 0;
                message.arg1 = MSG_LOAD_SUCCESS;
                message.obj = pagedResult;
                handler.sendMessage(message);
            }

            @Override
            public final void onError(Exception ex) {
                // The failure message carries no obj; handleMessage reads only arg1 for it.
                Message message = new Message();
                message.what = 0;
                message.arg1 = MSG_LOAD_FAIL;
                handler.sendMessage(message);
                CrashLogger.logError("get app info list server fail:" + ex.getMessage());
            }

        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                switch (msg.arg1) {
                    case MSG_LOAD_SUCCESS:
                        PagedResult pageResult = (PagedResult) msg.obj;
                        // The adapter receives the server's total row count, not the number of
                        // rows loaded so far.
                        adapter.setLastPosition(pageResult.page.totalCount);
                        totalPage = pageResult.page.totalPage;
                        currPage = pageResult.page.currPage;
                        appList.addAll(pageResult.list);
                        // Example: currPage 2 of totalPage 3 keeps load-more on; at 3 of 3, or 0
                        // of 0 for an empty result, it is turned off.
                        if (currPage >= totalPage) {
                            appListView.setPullLoadEnable(false);
                        } else {
                            appListView.setPullLoadEnable(true);
                        }
                        // While a rebind is pending, an empty page hides the list and shows the
                        // type's empty view: emptyText for type 1, noDataButton for the others.
                        // needRebind stays true in that case, so a later non-empty page can still
                        // swap the list back in.
                        if (needRebind) {
                            if (pageResult.list.size() == 0) {
                                if (listType == 1) {
                                    emptyText.setVisibility(View.VISIBLE);
                                } else {
                                    noDataButton.setVisibility(View.VISIBLE);
                                }
                                appListView.setVisibility(View.INVISIBLE);
                            } else {
                                if (listType == 1) {
                                    emptyText.setVisibility(View.INVISIBLE);
                                } else {
                                    noDataButton.setVisibility(View.INVISIBLE);
                                }
                                appListView.setVisibility(View.VISIBLE);
                                adapter.setApps(appList);
                                adapter.notifyDataSetChanged();
                                needRebind = false;
                            }
                        } else {
                            // Append path: the adapter already shows earlier rows, so its count is
                            // read before and after setApps.
                            int originCount = adapter.getCount();
                            adapter.setApps(appList);
                            adapter.notifyDataSetChanged();
                            int currentCount = adapter.getCount();
                            for (int i = originCount - 1; i < currentCount - originCount; i++) {
                                adapter.getView(i, null, null);// 通过getView方法重新加载数据
                            }
                        }
                        // Ends the footer loading state whether or not rows were added.
                        appListView.stopLoadMore();

                        return super.handleMessage(msg);
                    case MSG_LOAD_FAIL:
                        // For every list type, a failure hides the list, including rows from
                        // earlier pages, and shows noDataButton with the load-failure text.
                        noDataButton.setVisibility(View.VISIBLE);
                        noDataButton.setText(R.string.error_load_fail);
                        appListView.setVisibility(View.INVISIBLE);
                        // The toast tells a missing connection apart from a server problem.
                        if (!DeviceUtil.isNetworkAvailable()) {
                            Toast.makeText(AppListPage.this, getText(R.string.state_network_unavailable),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AppListPage.this, getText(R.string.state_server_is_down),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Load-more is turned off after a failure, while pageIndex keeps its
                        // advanced value.
                        appListView.setPullLoadEnable(false);
                        appListView.stopLoadMore();
                        return super.handleMessage(msg);
                }
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        // rebind list
        String action = intent.getAction();

        // Flag 11 invalidates the adapter's data, flags 14 and 15 only redraw the rows, and other
        // flags are ignored.
        if (action.equals("com.velnebex.guidemaster.action.UPDATE_UI_ACTION")) {
            int flag = intent.getIntExtra("flag", 0);
            intent.getIntExtra("id", 0);
            switch (flag) {
                case 11:
                    adapter.notifyDataSetInvalidated();
                    break;
                case 14:
                    adapter.notifyDataSetChanged();
                    break;
                case 15:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
        if (action.equals("local.APP_ADD_ACTION")) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header's first button, drawn with go_back_selector, closes the page.
            case R.id.first_mixed_btn:
                finish();
                break;
        }
    }
}
