/*
 * Shows a paged list of gifts for the game id in the game_id extra, loading ten per page and
 * appending further pages when the user asks for more. loadGifts requests the next pageIndex, and
 * its callback posts the result to the page handler. handleMessage then appends to gifts and
 * updates the load-more footer and the empty state. Pull-to-refresh, a user state change broadcast
 * and the first new intent clear the list and page index before loading again, while a gift change
 * broadcast updates one gift in place.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.GetGameGiftListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.adapter.GiftAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;

public class GameGiftPage extends BaseActivity {

	ArrayList<GiftPojo> gifts;
	XListView giftList;
	GiftAdapter giftAdapter;
	private int gameId;
	/**
	 * Page numbers from the last successful response; once currentPage reaches totalPage, loading
	 * more is turned off.
	 */
	private int totalPage;
	private int currentPage;
	private ScaleRadioButton emptyButton;
	private final int pageSize = 10;
	/**
	 * msgWhat tags this page's messages, and arg1 then tells success from failure.
	 */
	private final int msgWhat = 0;
	private final int msgLoadSuccess = 5;
	private final int msgLoadFail = 6;
	/**
	 * Last page requested; loadGifts increments it before sending, so resetting it to 0 makes the
	 * next request ask for page 1.
	 */
	int pageIndex;
	/**
	 * Lets only the first onNewIntent trigger a reload.
	 */
	private boolean firstLoad = true;

	private void loadGifts() {

		setRefreshingState(true);

		GetGameGiftListRequest request = new GetGameGiftListRequest();
		request.getRequestParam().setGameId(gameId);
		request.getRequestParam().setGiftId(0);
		// Pre-increment: after a reset the request asks for page 1, and later load-more calls ask
		// for 2, 3 and so on. The index advances even when the request fails.
		request.getPage().setIndex(++pageIndex);
		request.getPage().setCount(pageSize);

		request.send(new Callback() {

			@Override
			public void onSuccess(BasePojo response) {
				PagedResult<GiftPojo> pagedResult = (PagedResult<GiftPojo>) response;

				Message message = new Message();

				message.what = msgWhat;
				message.arg1 = msgLoadSuccess;
				message.obj = pagedResult;

				// Results reach the views only through handleMessage, not from the callback
				// itself.
				handler.sendMessage(message);
			}

			@Override
			public void onError(Exception ex) {
				Message message = new Message();

				message.what = msgWhat;
				message.arg1 = msgLoadFail;

				handler.sendMessage(message);

				CrashLogger
						.logError("get game gift list server error:" + ex.getMessage());
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case msgWhat:
			switch (msg.arg1) {
			case msgLoadSuccess:
				@SuppressWarnings("unchecked")
				PagedResult<GiftPojo> pagedResult = (PagedResult<GiftPojo>) msg.obj;
				totalPage = pagedResult.page.totalPage;
				currentPage = pagedResult.page.currPage;

				// Each page is appended, so any path that wants a fresh list clears gifts and
				// resets pageIndex first.
				gifts.addAll(pagedResult.list);

				// Example: currPage 3 of totalPage 3 disables load more and makes the footer
				// transparent, while page 2 of 3 keeps it enabled with a white footer.
				if (currentPage >= totalPage) {
					giftList.setPullLoadEnable(false);
					giftList.setFooterViewBackground(android.R.color.transparent);
				} else {							
					giftList.setPullLoadEnable(true);
					giftList.setFooterViewBackground(R.color.white);
				}

				// Visibility follows the size of the page just received, not the gifts gathered so
				// far.
				if (pagedResult.list.size() == 0) {
					emptyButton.setVisibility(View.VISIBLE);
					giftList.setVisibility(View.INVISIBLE);
				} else {
					emptyButton.setVisibility(View.GONE);
					giftList.setVisibility(View.VISIBLE);
					giftAdapter.setGifts(gifts);
					giftAdapter.notifyDataSetChanged();
				}
				giftList.stopLoadMore();
				break;

			case msgLoadFail:
				emptyButton.setVisibility(View.VISIBLE);
				emptyButton.setText(R.string.error_load_fail);
				giftList.setPullLoadEnable(false);
				giftList.setFooterViewBackground(android.R.color.transparent);
				giftList.stopLoadMore();
				break;
			default:
				break;
			}
			// The refreshing indicator is cleared for both outcomes.
			setRefreshingState(false);
			break;
		default:
			break;
		}
		// super still receives every message, including the ones handled here.
		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn:
			GameGiftPage.this.finish();
			break;
		case R.id.second_mixed_btn:
			MobclickAgent.onEvent(GameGiftPage.this, "gift_search");
			PageNavigator.openSearch(this, SearchResult.SEARCH_TYPE_GUIDE, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.showPageWithLayoutId(GuideMasterApp.getInstance().getResources()
                .getString(R.string.page_title_game_gift), R.layout.main_game_gift, 
                new int[] {R.drawable.go_back_selector});
		emptyButton = (ScaleRadioButton) findViewById(R.id.no_data_button);
		gifts = new ArrayList<GiftPojo>();
		giftList = (XListView) findViewById(R.id.gift_xListView);
		giftAdapter = new GiftAdapter(GameGiftPage.this, gifts);
		giftList.setAdapter(giftAdapter);

		giftList.setPullRefreshEnable(false);
		giftList.setPullLoadEnable(false);
		giftList.setFooterViewBackground(android.R.color.transparent);
		giftList.setDivider(null);
		giftList.setXListViewListener(new XListView.XListViewListener() {

			@Override
			public void onRefresh() {
				// Clears the list, restarts at page 1 and disables load more until the response
				// decides.
				gifts.clear();
				pageIndex = 0;
				loadGifts();
				giftList.setPullLoadEnable(false);
				giftList.setFooterViewBackground(android.R.color.transparent);
			}

			@Override
			public void onLoadMore() {
				loadGifts();
			}
		});
		giftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(GameGiftPage.this,
						GiftDetailPage.class);
				// The clicked position minus one is used as the adapter index and also sent as
				// position, with type 0.
				intent.putExtra("GiftPojo",
						giftAdapter.getGift(position - 1));
				intent.putExtra("position", position - 1);
				intent.putExtra("type", 0);
				startActivity(intent);

			}
		});

		setPullRefreshListener(new PullRefreshListener() {

			@Override
			public void onRefreshStarted(View view) {
				gifts.clear();
				pageIndex = 0;
				loadGifts();
				giftList.setPullLoadEnable(false);
				giftList.setFooterViewBackground(android.R.color.transparent);

			}

		}, new View[] { giftList });

		Serializable serGameId = getIntent().getSerializableExtra(
				"game_id");

		// A missing extra falls back to game id 0.
		gameId = serGameId == null ? 0 : (Integer) serGameId;
		pageIndex = 0;
		loadGifts();
		registerUiReceiver("local.USER_STATE_CHANGE_ACTION");
		registerUiReceiver("local.GIFT_INFO_CHANGE_ACTION");
	}

	@Override
	protected final void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		if (intent.getAction().equals("local.USER_STATE_CHANGE_ACTION")) {
			gifts.clear();
			pageIndex = 0;
			loadGifts();
			giftList.setPullLoadEnable(false);
			giftList.setFooterViewBackground(android.R.color.transparent);
		} else if (intent.getAction().equals("local.GIFT_INFO_CHANGE_ACTION")) {
			GiftPojo changeGift = (GiftPojo) intent
					.getParcelableExtra("GiftPojo");
			// There is nothing to update without a changed gift or a loaded list.
			if (changeGift == null || gifts.size() == 0) {
				return;
			}
			for (GiftPojo gift : gifts) {
				if (gift.id.equals(changeGift.id)) {
					// When isReceived is 0, only the remaining percentage is copied; otherwise the
					// received flag and gift code are copied and remainPercent stays as it was.
					// Only the first gift with a matching id is updated.
					if (changeGift.isReceived.intValue() == 0) {
						gift.remainPercent = changeGift.remainPercent;
					} else {
						gift.isReceived = changeGift.isReceived;
						gift.giftCode = changeGift.giftCode;
					}
					giftAdapter.setGifts(gifts);
					break;
				}
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only the first new intent reloads, using the current gameId; later ones go straight to
		// super.
		if (firstLoad) {
			gifts.clear();
			pageIndex = 0;
			loadGifts();
			giftList.setPullLoadEnable(false);
			giftList.setFooterViewBackground(android.R.color.transparent);
			firstLoad = false;
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows from the current gifts whenever the page returns to the foreground.
		giftAdapter.notifyDataSetChanged();
	}
}
