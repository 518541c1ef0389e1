/*
 * Lists a topic's blacklisted members page by page in an XListView. loadPage requests the page
 * after pageIndex, and the reply returns through the inherited handler as a what-1 Message.
 * handleMessage either appends the page or reports the failure. Pull-to-refresh resets pageIndex
 * to 0, so the next load is page 1 and replaces the list; the list's load-more footer fetches
 * later pages.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupMember;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.GetGroupBlacklistRequest;
import com.velnebex.guidemaster.page.adapter.GroupBlacklistAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;

import java.util.ArrayList;

public class GroupBlacklistPage extends BaseActivity {
	private final int loadOkCode = 10;
	private final int loadFailCode = 11;
	private final int firstPageIndex = 1;
	private final int pageSize = 10;
	
	/**
	 * This is the last page requested: 0 before any load, then 1, 2 and so on as loadPage
	 * pre-increments it. handleMessage compares it with firstPageIndex.
	 */
	int pageIndex;
	private XListView listView;
	private GroupBlacklistAdapter adapter;
	private ArrayList<GroupMember> blacklistUsers;
	private String groupId;
	/**
	 * Read from the Intent, with -1 when absent, and sent with every request; groupId only goes to
	 * the adapter.
	 */
	private int topicId;
	
	private void loadPage() {
		GetGroupBlacklistRequest request = new GetGroupBlacklistRequest();
  	    request.getRequestParam().setTopicId(topicId);
  	    // The pre-increment advances the index before sending, so a refresh that set it to 0 asks
  	    // for page 1 and each load-more asks for the next page. A failed request still advances
  	    // it.
  	    request.getPage().setIndex(++pageIndex);
  	    request.getPage().setCount(pageSize);
  	    request.send(new Callback() {
  	    	
            @Override
            public void onSuccess(BasePojo result) {
            	PagedResult gmList = (PagedResult)result;
            	Message msg = new Message();
            	msg.what = 1;
            	msg.arg1 = loadOkCode;
            	msg.obj = gmList;
            	handler.sendMessage(msg);
            }
 
            @Override
            public void onError(Exception e) {
            	Message msg = new Message();
            	msg.what = 1;
            	msg.arg1 = loadFailCode;
            	handler.sendMessage(msg);
            }
  	    });
	}
	
	@Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
        	switch (msg.arg1) {
        	case loadOkCode:
        		// Page 1 means a first load or a refresh, so earlier rows are dropped before
        		// appending.
        		if (pageIndex == firstPageIndex)
        			blacklistUsers.clear();
        		PagedResult listMembers = (PagedResult) msg.obj;
        		blacklistUsers.addAll(listMembers.list);
        		// There are no more pages once currPage reaches totalPage: page 3 of 3 disables
        		// the load-more footer, while 2 of 3 keeps it.
        		if (listMembers.page.currPage >= listMembers.page.totalPage) {
        			listView.setPullLoadEnable(false);
        		} else {
        			listView.setPullLoadEnable(true);
        		}
        		adapter.setMembers(blacklistUsers);
	    		// Only one indicator is running, either the footer's load-more or the page's
	    		// pull-to-refresh, and that one is stopped.
	    		if (listView.isLoadingMore())
	    			listView.stopLoadMore();
	    		else
	    			setRefreshingState(false);
	    		
        		break;
        	case loadFailCode:
        		// A failure empties the list and disables load-more, so the only way to retry is a
        		// pull-to-refresh, which restarts at page 1.
        		adapter.markLoadError();
        		blacklistUsers.clear();
        		adapter.setMembers(blacklistUsers);
        		listView.setPullLoadEnable(false);
	    		if (listView.isLoadingMore())
	    			listView.stopLoadMore();
	    		else
	    			setRefreshingState(false);
        		
        		break;
        	}
        break;
        }
        
        return super.handleMessage(msg);
	}
	
	/** event listener **/
	public void onClick(View arg) {
		switch (arg.getId()) {
		case R.id.first_mixed_btn:
			this.finish();
			break;
		}
	}
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groupId = getIntent().getStringExtra("groupId");
		topicId = getIntent().getIntExtra("topicId", -1);
		showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_group_blacklist), R.layout.main_group_blacklist,
						new int[]{R.drawable.go_back_selector});
		
		blacklistUsers =  new ArrayList<GroupMember>();
		adapter = new GroupBlacklistAdapter(this, blacklistUsers, groupId);
		listView = (XListView) findViewById(R.id.listView);
  		listView.setAdapter(adapter);
  		// The XListView's own pull-down is off and its onRefresh is empty; refreshing goes through
  		// the page's pull-refresh listener below instead.
  		listView.setPullRefreshEnable(false);
  		listView.setPullLoadEnable(true);
  		listView.setDivider(null);
  		listView.setXListViewListener(new XListView.XListViewListener() {
  			@Override
  			public void onRefresh() {
  			}
  
  			@Override
  			public void onLoadMore() {
  				loadPage();
  			}
  		});
  		
  		setPullRefreshListener(new PullRefreshListener() {
	    			@Override
	    			public void onRefreshStarted(View view) {
	    				pageIndex = 0;
	    				loadPage();
	    			}
	    		}, new View[] { listView });
		
	    // The indicator is shown first, so the first reply, arriving with no load-more running,
	    // clears it through setRefreshingState(false).
	    setRefreshingState(true);
	    loadPage();
	}
}
