/*
 * Paged gift list that loads pages from the server and shows them in an XListView. requestGiftList
 * sends a GetGameGiftListRequest for the next page, and both success and failure are wrapped in a
 * Message and sent to the handler. As a result, the gifts, the adapter and the load-more state
 * change only in handleMessage. reloadGifts restarts from page 1 and is reached through refresh,
 * pull refresh and onRefreshStarted, while onLoadMore asks for the following page; gifts and
 * pageIndex are the state these paths share.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.GetGameGiftListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.GiftDetailPage;
import com.velnebex.guidemaster.page.adapter.GiftAdapter;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class GiftListSection extends XListView implements Handler.Callback, PullRefreshListener {

	/**
	 * handler的消息what
	 */
	private final int msgWhat = 0;

	/**
	 * 加载成功
	 */
	private final int msgLoadOk = 5;

	/**
	 * 加载失败
	 */
	private final int msgLoadFail = 6;

	private Handler handler;

	private GiftAdapter adapter;
	private boolean loadError = false;
	private Integer currPage, totalPage;
	
	/**
	 * 礼包加载的信息和页码
	 */
	private ArrayList<GiftPojo> gifts;
	private final int pageSize = 10;
	/**
	 * Number of the last page requested. reloadGifts sets it to 0 and requestGiftList
	 * pre-increments it, so the first request after a reload asks for page 1.
	 */
	private int pageIndex = 0;

	/**
	 * A value of 0 asks the server for request type 1 and any other value for type 2; it is also
	 * handed to the detail page.
	 */
	private final int type;

	/**
	 * 游戏的id--信息的来源有关
	 */
	private int gameId;

	public GiftListSection(final Context context, final int type) {
		super(context);

		this.type = type;
		// Handler(Callback) binds to the Looper of the thread that creates this view, so
		// handleMessage runs on that thread.
		handler = new Handler(this);
		gifts = new ArrayList<GiftPojo>();

		adapter = new GiftAdapter(getContext(), gifts);
		setAdapter(adapter);
		// Pull refresh and load-more start off. Load-more is switched on only when a loaded page
		// shows that more pages remain.
		setPullRefreshEnable(false);
		// 指定footer的高度
		setFooterViewHeight(DisplayUtil.dpToPx(getContext(), 75.0F));
		setPullLoadEnable(false);
		setDivider(null);
		setXListViewListener(new XListViewListener() {
			@Override
			public void onRefresh() {
				reloadGifts();
			}

			@Override
			public void onLoadMore() {
				requestGiftList();
			}
		});

		this.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				// Positions are shifted down by one before indexing the adapter, e.g. tapping
				// position 1 reads gift 0. The same shifted index is passed to the detail page.
				MobclickAgent.onEvent(getContext(), "gift_list",
						String.valueOf(adapter.getGift(position - 1).id));

				// 跳转至礼包详情
				final Intent intent = new Intent(getContext(), GiftDetailPage.class);
				intent.putExtra("GiftPojo", adapter.getGift(position - 1));
				intent.putExtra("position", position - 1);
				intent.putExtra("type", GiftListSection.this.type);
				getContext().startActivity(intent);
			}
		});
	}

	public void setGameId(final int id) {
		gameId = id;
	}

	/**
	 * 获取礼包信息的请求
	 */
	private void requestGiftList() {
		final GetGameGiftListRequest request = new GetGameGiftListRequest();
		request.getRequestParam().setGameId(gameId);
		request.getRequestParam().setGiftId(0);
		request.getRequestParam().setType(type == 0 ? 1 : 2);
		// The counter advances when the request is made, not when it succeeds.
		request.getPage().setIndex(++pageIndex);
		request.getPage().setCount(pageSize);

		request.send(new Callback() {
			@Override
			public void onSuccess(final BasePojo pojo) {
				final PagedResult gameGiftPagedResult = (PagedResult) pojo;
				final Message msg = new Message();
				msg.what = msgWhat;
				msg.arg1 = msgLoadOk;
				msg.obj = gameGiftPagedResult;
				handler.sendMessage(msg);
			}

			@Override
			public void onError(final Exception exception) {
				final Message msg = new Message();
				msg.what = msgWhat;
				msg.arg1 = msgLoadFail;
				handler.sendMessage(msg);
				CrashLogger.logError("get game gift list server error:"
						+ exception.getMessage());
				exception.printStackTrace();
			}
		});
	}

	public final void refresh() {
		reloadGifts();
	}

	@Override
	public boolean handleMessage(final Message msg) {
		switch (msg.what) {
		case msgWhat:
			switch (msg.arg1) {
			case msgLoadOk:
				// A pageIndex of 1 means this result answers a reload, so the old gifts are
				// dropped before the new page is appended.
				if (pageIndex == 1) {
					gifts.clear();
				}
				final PagedResult giftPagedResult = (PagedResult) msg.obj;
				totalPage = giftPagedResult.page.totalPage;
				currPage = giftPagedResult.page.currPage;
				gifts.addAll(giftPagedResult.list);
				adapter.setTotalCount(giftPagedResult.page.totalCount);
				// For example, currPage 3 of totalPage 3 turns load-more off, while currPage 1 of
				// 3 turns it on.
				if (currPage >= totalPage)
					setPullLoadEnable(false);
				else
					setPullLoadEnable(true);
				adapter.setGifts(gifts);
				if (isRefreshing())
					stopRefresh();
				else if (isLoadingMore())
					stopLoadMore();
				loadError = false;
				break;
			case msgLoadFail:
				// A failed load empties the list and turns load-more off, so no further page is
				// offered until a reload.
				adapter.markLoadFailed();
				gifts.clear();
				adapter.setGifts(gifts);
				setPullLoadEnable(false);
				stopLoadMore();
				if (isRefreshing())
					stopRefresh();
				else if (isLoadingMore())
					stopLoadMore();
				loadError = true;
				break;
			default:
				break;
			}
			// Sent after every message with msgWhat, whatever the outcome. It lacks the isRefresh
			// extra that reloadGifts adds when loading starts.
			LocalBroadcastManager.getInstance(getContext())
					.sendBroadcast(new Intent("local.SET_REFRESHING_ACTION"));
			break;
		}
		return false;
	}

	/**
	 * 用传入的礼包信息更新列表中相同id的礼包
	 */
	public final void updateGift(final GiftPojo gift) {
		// Matching is by id through equals and stops at the first match. A null gift or an empty
		// list returns at once.
		if (gift == null || gifts.size() == 0)
			return;
		for (final GiftPojo item : gifts) {
			if (item.id.equals(gift.id)) {
				// When isReceived is 0, only the remaining percentage is copied. Any other value
				// copies the received flag and the gift code instead.
				if (gift.isReceived == 0) {
					item.remainPercent = gift.remainPercent;
				} else {
					item.isReceived = gift.isReceived;
					item.giftCode = gift.giftCode;
				}
				adapter.setGifts(gifts);
				break;
			}
		}
	}

	/**
	 * Broadcasts the start of a refresh, resets pageIndex so the request asks for page 1, and
	 * keeps load-more off until the result arrives.
	 */
	public final void reloadGifts() {
		// 广播通知开始刷新
		final Intent intent = new Intent("local.SET_REFRESHING_ACTION");
		intent.putExtra("isRefresh", true);
		LocalBroadcastManager.getInstance(getContext())
				.sendBroadcast(intent);

		pageIndex = 0;
		requestGiftList();
		setPullLoadEnable(false);
	}

	@Override
	public void onRefreshStarted(final View coreView) {
		reloadGifts();
	}
}
