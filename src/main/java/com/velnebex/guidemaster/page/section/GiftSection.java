/*
 * Gift page with three tabs: game gifts, beta gifts and stored gifts. A tab's list is loaded the
 * first time that tab is selected, and openedTabs holds one bit per tab to record this. Each
 * selection also broadcasts whether pull refresh is allowed; for the stored tab this is allowed
 * only after login. Each selection also logs which tab was chosen.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.MultiTabSection;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.umeng.analytics.MobclickAgent;

public class GiftSection extends MultiTabSection implements
		ViewPager.OnPageChangeListener, VerticalScrollSource {

	private GiftListSection gameGiftList;
	private GiftListSection betaGiftList;
	private StoreGiftListSection storedGiftList;
	private View[] pages;

	/**
	 * 用于标记哪个页面已经加载了礼包
	 */
	private int openedTabs = 0;

	public GiftSection(final Context context) {
		super(context);
		initViews();
	}

	public GiftSection(final Context context, final AttributeSet att) {
		super(context, att);
		initViews();
	}

	public GiftSection(final Context context, final AttributeSet att, final int defStyle) {
		super(context, att, defStyle);
		initViews();
	}

	private void initViews() {
		// The types 0 and 2 given here become request types 1 and 2 inside GiftListSection.
		gameGiftList = new GiftListSection(getContext(), 0);
		betaGiftList = new GiftListSection(getContext(), 2);
		storedGiftList = new StoreGiftListSection(getContext());
		// This order must match the tab titles below: index 0 is game, 1 is beta and 2 is stored.
		pages = new View[] {gameGiftList, betaGiftList, storedGiftList};

		final Resources res = GuideMasterApp.getInstance().getResources();
		setTabs(new String[] {
				res.getString(R.string.gift_game_gift),
				res.getString(R.string.gift_beta_gift),
				res.getString(R.string.page_title_stored_gift) },
				pages);
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		super.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(final int arg0, final float arg1,
			final int arg2) {
		super.onPageScrolled(arg0, arg1, arg2);
	}

	@Override
	public void onPageSelected(final int position) {
		// After the base handling, tab 0 returns at once, with no broadcast, no load and no
		// analytics event from this method.
		super.onPageSelected(position);

		// 第1个页面不做处理
		if (position == 0)
			return;
		
		// 广播通知是否允许下拉刷新
		final Intent intent = new Intent("local.SET_ENABLE_REFRESH_ACTION");
		// 收藏礼包需要登录，未登录时弹出登录并禁止刷新
		if (position == 2) {
			// For the stored tab without login, the login dialog is shown, refresh is disabled and
			// the method returns before the tab is marked opened. The tab is therefore tried again
			// on its next selection.
			boolean needTogleLoginDirect = false;
			if (! GuideMasterApp.getInstance().isLoggedIn()) {
				PageNavigator.showLoginDialogIfNeeded(getContext());
				needTogleLoginDirect = true;
			}
			
			if (needTogleLoginDirect) {
				intent.putExtra("enable", false);
				LocalBroadcastManager.getInstance(getContext())
						.sendBroadcast(intent);
				return;
			}
		}
		intent.putExtra("enable", true);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

		// Each tab has its own bit: position 1 gives 2 and position 2 gives 4. Once the bit is
		// set, reselecting the tab skips the reload.
		final int val = (int) Math.pow(2, position);
		if ((openedTabs & val) == 0) {
			switch (position) {
			case 0:
				gameGiftList.refresh();
				break;
			case 1:
				betaGiftList.refresh();
				break;
			case 2:
				storedGiftList.reload();
				break;
			default:
				break;
			}
			
			openedTabs = openedTabs | val;
		} else {
			// The tab was loaded before, so an active pull refresh state is simply ended; the
			// context must be a BaseActivity.
			final BaseActivity activity = (BaseActivity) getContext();
			if (activity.isPullRefreshActive()) {
				activity.setRefreshingState(false);
			}
		}

		switch (position) {
		case 0:
			MobclickAgent.onEvent(getContext(), "gift_tab", "gamegift");
			break;
		case 1:
			MobclickAgent.onEvent(getContext(), "gift_tab", "testgift");
			break;
		case 2:
			MobclickAgent.onEvent(getContext(), "gift_tab", "savegift");

			break;

		default:
			break;
		}
	}
	
	/**
	 * The same listener is registered on all three lists.
	 */
	@Override
	public void setOnVerticalScrolledListener(final ScrollCallback listener) {
		gameGiftList.setOnVerticalScrolledLister(listener);
		betaGiftList.setOnVerticalScrolledLister(listener);
		storedGiftList.setOnVerticalScrolledLister(listener);
	}
	
}
