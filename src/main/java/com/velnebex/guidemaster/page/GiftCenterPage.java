/*
 * Hosts three gift tabs (game gifts, beta gifts, stored gifts) and keeps them current. onCreate
 * builds the sections in that tab order and loads only the first one. onPageSelected loads tabs 1
 * and 2 on their first visit, tracks that in loadedTabMask, and turns pull-to-refresh on or off
 * through a local SET_ENABLE_REFRESH_ACTION broadcast. handleBroadcast reloads every tab when the
 * login state changes and patches the matching list when a single gift changes.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.page.base.MultiTabActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.page.section.GiftListSection;
import com.velnebex.guidemaster.page.section.StoreGiftListSection;
import com.umeng.analytics.MobclickAgent;

public class GiftCenterPage extends MultiTabActivity {
	
	/**
	 * These are created in onCreate, and the broadcast and page callbacks below use them with no
	 * null checks, so they rely on onCreate having run first.
	 */
	private GiftListSection gameGiftSection;
	private GiftListSection betaGiftSection;
	private StoreGiftListSection storeGiftSection;
	
	/** 
	 * Using flags to identify which tab has been loaded from server
	 **/
	private int loadedTabMask;
	
	@Override
	protected final void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		
		// Login state affects every tab, so all three sections reload instead of patching one
		// gift.
		if("local.USER_STATE_CHANGE_ACTION".equals(intent.getAction())) {
			// User login/logout
			// Refresh stored gift 
			storeGiftSection.refresh();	
			
			// Refresh other tabs
			betaGiftSection.reloadGifts();
		    gameGiftSection.reloadGifts();

		}
				
		if(intent.getAction().equals("local.GIFT_INFO_CHANGE_ACTION")) {

			// Get the updated gift info from broadcast
			GiftPojo gift = (GiftPojo) intent.getParcelableExtra("GiftPojo");
			// giftType picks the list to patch: 2 goes to the beta tab, and 1 or 4 go to the game
			// tab. Any other value patches neither list but can still refresh the stored tab
			// below.
			switch(gift.giftType) {
			case 2:
				// Update beta gift list
				betaGiftSection.updateGift(gift);
				break;
			
			case 1:
			case 4:
				// Update game gift list
				gameGiftSection.updateGift(gift);
				break;
			}
			
			// This defaults to true, so a sender that leaves out the extra also refreshes the
			// stored tab. The detail page passes false after a plain reload to skip that refresh.
			boolean isUpdateStoredGift = intent.getBooleanExtra("is_update_stored_gift", true);
			if(isUpdateStoredGift) {
				// Update stored gift
				storeGiftSection.refresh();
			}
		}
		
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
        
        initTabPage(
        		GuideMasterApp.getInstance().getResources().getString(R.string.page_title_gift_center), 
				new int[]{R.drawable.go_back_selector});
        
        gameGiftSection = new GiftListSection(this, 0);
        betaGiftSection = new GiftListSection(this, 2);
        storeGiftSection = new StoreGiftListSection(this);
        
        
        
        // Array order fixes the tab positions: 0 is game gifts, 1 is beta gifts and 2 is stored
        // gifts, which onPageSelected relies on.
        View tabs[] = new View[] {gameGiftSection, betaGiftSection, storeGiftSection};
        
        String titles[] = {
				GuideMasterApp.getInstance().getResources().getString(R.string.gift_game_gift),
        		GuideMasterApp.getInstance().getResources().getString(R.string.gift_beta_gift),
        		GuideMasterApp.getInstance().getResources().getString(R.string.page_title_stored_gift)
        	};
        
        setTabs(titles, tabs);
        setPullRefreshViews(new View[]{gameGiftSection, betaGiftSection, storeGiftSection});
        // Only the first tab loads here; the others wait for their first selection in
        // onPageSelected.
        gameGiftSection.refresh();
        
        registerUiReceiver("local.USER_STATE_CHANGE_ACTION");
    	registerUiReceiver("local.GIFT_INFO_CHANGE_ACTION");
    }
	
	@Override
	public void onPageScrollStateChanged(int state) {
		super.onPageScrollStateChanged(state);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		
		// Tab 0 is loaded in onCreate, so only tabs 1 and 2 go through the lazy load; tab 0 only
		// gets pull-to-refresh back, which the stored tab turns off when logged out.
		if(position == 0) {
			LocalBroadcastManager.getInstance(GiftCenterPage.this)
				.sendBroadcast(new Intent("local.SET_ENABLE_REFRESH_ACTION").putExtra("enable", true));
		}
		if(position != 0) {
			Intent intent = new Intent(
    				"local.SET_ENABLE_REFRESH_ACTION");
			
			// Without a login, the stored tab shows the login dialog, disables pull-to-refresh and
			// returns before its bit is set in loadedTabMask, so the first visit after logging in
			// still triggers the load.
			if(position == 2 ) {
				boolean redirected = false;
				if(!GuideMasterApp.getInstance().isLoggedIn()) {
					PageNavigator.showLoginDialogIfNeeded(this);	
					redirected = true;
				}
				
				if(redirected) {
		
		    		intent.putExtra("enable", false);
		        	LocalBroadcastManager.getInstance(GiftCenterPage.this)
		    			.sendBroadcast(intent);
					return;
				} 
			}
			
			intent.putExtra("enable", true);
	    	LocalBroadcastManager.getInstance(GiftCenterPage.this)
				.sendBroadcast(intent);
			
	    	// Bit of this tab in loadedTabMask
			int currTab = (int)Math.pow(2, position);
			if((loadedTabMask & currTab) == 0) {
				switch(position) {
				case 0:
					gameGiftSection.refresh();
					break;
				case 1:
					betaGiftSection.refresh();
					break;
				case 2:
					storeGiftSection.reload();
					break;
				}


				loadedTabMask |= currTab;
			} else if(isPullRefreshActive()){
				setRefreshingState(false);	
			}
		
			// Each visit to tab 1 or 2 is reported as a gift_tab analytics event, whether the tab
			// was just loaded or not.
			switch(position) {
			case 0:
				MobclickAgent.onEvent(this, "gift_tab", "gamegift");
				break;
			case 1:
				MobclickAgent.onEvent(this, "gift_tab", "testgift");
				break;
			case 2:
				MobclickAgent.onEvent(this, "gift_tab", "savegift");
				break;
			}
		}
	}

}
