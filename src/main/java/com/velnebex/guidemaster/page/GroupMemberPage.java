/*
 * Shows the members of a group topic in a paged list, 10 per request. onCreate sets up the list
 * and adapter and starts the first load. loadMembers advances pageIndex and sends the request, and
 * its callback posts a Message to the page's handler. handleMessage then adds the page to
 * memberList or shows the error state, and ends whichever loading indicator was active. pageIndex
 * is shared with the refresh listener, which resets it to 0 so that the next load fetches page 1
 * and replaces the list.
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
import com.velnebex.guidemaster.io.remote.promise.request.GroupMembersRequest;
import com.velnebex.guidemaster.page.adapter.GroupMemberAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.morelist.XListView;

import java.util.ArrayList;

/**
 * 群成员列表
 *
 */
public class GroupMemberPage extends BaseActivity {

	/**
	 * loadMessage goes in what, and loadSuccess or loadFailure goes in arg1. loadMembers and
	 * handleMessage must use the same values.
	 */
	private final int loadMessage = 1;
	private final int loadSuccess = 20;
	private final int loadFailure = 21;

	private XListView listView;
	private ArrayList<GroupMember> memberList;
	GroupMemberAdapter adapter;
	/**
	 * The number of the last page requested. It starts at 0, and loadMembers raises it before each
	 * request, so the first request asks for page 1.
	 */
	int pageIndex;
	private final int pageSize = 10;
	private String groupId;
	private int topicId;
	private boolean owner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groupId = getIntent().getStringExtra("groupId");
		// The request sends only topicId, which defaults to -1 when the extra is absent. groupId
		// and owner go only to the adapter.
		topicId = getIntent().getIntExtra("topicId", -1);
		owner = getIntent().getBooleanExtra("isOwner", false);
		showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_group_member), R.layout.main_group_member, new int[] { R.drawable.go_back_selector });

		memberList = new ArrayList<>();
		adapter = new GroupMemberAdapter(GroupMemberPage.this, memberList, groupId, topicId, owner);
		listView = (XListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// Pull-down refresh comes from the page-level listener registered below, not from the
		// list. Load-more starts enabled, and handleMessage switches it on or off after each
		// reply.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);
		listView.setDivider(null);
		listView.setXListViewListener(new GroupMemberListListener(this));
		listView.setOnItemClickListener(new GroupMemberItemClickListener(this));
		setPullRefreshListener(new GroupMemberRefreshListener(this), new View[] { listView });
		// Shows the refreshing state for the first load. handleMessage clears it when the reply
		// arrives, unless the list was loading more.
		setRefreshingState(true);
		loadMembers();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case loadMessage:
				switch (msg.arg1) {
					case loadSuccess:
						// Page 1 replaces the rows instead of adding to them. After a refresh,
						// pageIndex goes from 0 to 1, so the old rows are dropped.
						if (pageIndex == 1) memberList.clear();
						PagedResult result = (PagedResult) msg.obj;
						memberList.addAll(result.list);
						// For example, currPage 3 of totalPage 3 turns load-more off, while page 2
						// of 3 leaves it on.
						if (result.page.currPage >= result.page.totalPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						adapter.setMembers(memberList);
						// Ends the indicator that started this load, either the list's load-more
						// footer or the page's refreshing state.
						if (listView.isLoadingMore()) {
							listView.stopLoadMore();
						} else {
							setRefreshingState(false);
						}
						break;
					case loadFailure:
						// A failed load marks the adapter's error state, empties the list and
						// turns load-more off, so only a pull to refresh starts another load.
						adapter.markLoadError();
						memberList.clear();
						adapter.setMembers(memberList);
						listView.setPullLoadEnable(false);
						if (listView.isLoadingMore()) {
							listView.stopLoadMore();
						} else {
							setRefreshingState(false);
						}
						break;
				}
				break;
		}
		// Every message, handled here or not, is also passed to the base class.
		return super.handleMessage(msg);
	}

	void loadMembers() {
		GroupMembersRequest req = new GroupMembersRequest();
		req.getTypedParam().setTopicId(topicId);
		// The pre-increment means the request uses the new value: if pageIndex is 2, page 3 is
		// requested.
		req.getPage().setIndex(++pageIndex);
		req.getPage().setCount(pageSize);
		// Results are not applied here. Each callback posts a Message, so that all list changes
		// happen in handleMessage.
		req.send(new Callback() {
			@Override
			public void onSuccess(BasePojo pojo) {
				// The cast assumes a successful reply is always a PagedResult.
				PagedResult result = (PagedResult) pojo;
				Message msg = new Message();
				msg.what = loadMessage;
				msg.arg1 = loadSuccess;
				msg.obj = result;
				handler.sendMessage(msg);
			}

			@Override
			public void onError(Exception ex) {
				Message msg = new Message();
				msg.what = loadMessage;
				msg.arg1 = loadFailure;
				msg.obj = ex;
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			// first_mixed_btn closes the page, and other clicks are ignored.
			case R.id.first_mixed_btn:
				finish();
				break;
		}
	}
}
