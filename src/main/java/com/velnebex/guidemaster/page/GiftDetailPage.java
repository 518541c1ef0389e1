/*
 * Shows one gift, passed in as a GiftPojo Intent extra, and lets the user claim it or copy its
 * code. onCreate fills the views from that extra and then calls loadGiftList to fetch the server
 * copy; pull-to-refresh and login-state broadcasts call it again. Request callbacks never touch
 * views: they post Messages to the inherited handler, tagged by the what and arg1 codes below, and
 * handleMessage applies them. The gift field is the shared state: a reload replaces it, a claim
 * patches it, and each change is broadcast as GIFT_INFO_CHANGE_ACTION so gift lists can update the
 * same entry.
 */
package com.velnebex.guidemaster.page;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.GetGameGiftListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.ReceiveGiftRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.util.DeviceUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GiftDetailPage extends BaseActivity implements PullRefreshListener {
	/**
	 * These are the Message.what values (0 for claim, 1 for reload) and arg1 results (5 for
	 * success, 6 for failure) shared by the callbacks and handleMessage. Because they are final
	 * fields with literal initializers, they are compile-time constants and can serve as case
	 * labels.
	 */
	private final int receiveGiftMsg = 0;
	private final int loadGiftListMsg = 1;
	private final int successCode = 5;
	private final int failCode = 6;
	
	private ImageView bannerImage;
	private TextView nameText;
	private TextView contentText;
	private TextView approachText;
	private TextView costText;
	private TextView receiveTimeText;
	private TextView validTimeText;
	private TextView msgText;
	private TextView giftCodeText;
	private Button controlButton;
	private TextView conditionText;
	private ProgressBar remainProgressBar;
	/**
	 * gift is set from the Intent in onCreate and later replaced or patched by handleMessage. game
	 * stays null when no local package matches gift.gameId.
	 */
	private GiftPojo gift;
	private GuideItem game;
	
	
	
	/**
	 * Since result starts as true, a parse failure counts as ended. Only an end time strictly
	 * later than now counts as open. SimpleDateFormat parses in the default time zone.
	 */
	private boolean isEnded() {
		boolean result = true;
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
		Date endTime;
		try {
			endTime = formatter.parse(gift.endTime);
			Date currTime = new Date(System.currentTimeMillis());
			if (endTime.getTime() > currTime.getTime()) {
				result = false;
			}
		} catch (ParseException e) {
			CrashLogger.logError("parse date error:" + e.getMessage());
		} 
		
		return result;
	}
	
	/**
	 * Same as isEnded, applied to gift.startTime: a parse failure counts as started, so a
	 * malformed start time never blocks a claim. Only a start strictly in the future returns
	 * false.
	 */
	private boolean isStarted() {
		boolean result = true;
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
		Date startTime;
		try {
			startTime = formatter.parse(gift.startTime);
			Date currTime = new Date(System.currentTimeMillis());
			if (startTime.getTime() > currTime.getTime()) {
				result = false;
				}
		} catch (ParseException e) {
			CrashLogger.logError("parse date error:" + e.getMessage());
		} 
		
		return result;
	}
	
	/**
	 * Asks for page 1 with up to 10 entries, filtered by this gift's id. handleMessage uses only
	 * the first entry of the result.
	 */
	private void loadGiftList(){
		GetGameGiftListRequest request = new GetGameGiftListRequest();
	 	request.getRequestParam().setGameId(0);
	 	request.getRequestParam().setGiftId(gift.id);
	    request.getPage().setIndex(1);
	    request.getPage().setCount(10);
	    // Both outcomes reach the handler as loadGiftListMsg, with the PagedResult or the
	    // exception in obj.
	    request.send(new Callback() {
			
			@Override
			public void onSuccess(BasePojo result) {
				PagedResult challengeList = (PagedResult)result;
            	Message msg = new Message();
            	msg.what = loadGiftListMsg;
            	msg.arg1 = successCode;
            	msg.obj = challengeList;
            	handler.sendMessage(msg);
				
			}
			
			@Override
			public void onError(Exception e) {
				CrashLogger.logError("get game gift list server error:" + e.getMessage());
				Message msg = new Message();
				msg.what = loadGiftListMsg;
				msg.arg1 = failCode;
				msg.obj = e;
				handler.sendMessage(msg);
			}
		});
	}
	
	
	@Override
	protected final void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		
		// After a login or logout the gift is fetched again, so isReceived, the button and the
		// code view follow the new session.
		if(intent.getAction().equals("local.USER_STATE_CHANGE_ACTION")) {
			 loadGiftList();
		}
	}
	
	@Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
	        case loadGiftListMsg:
	        	switch (msg.arg1) {
	        	case successCode:
	        		PagedResult pagedResult = (PagedResult) msg.obj;
	        		// This replaces the Intent's gift with the server copy. An empty result list
	        		// keeps the current gift.
	        		if (pagedResult.list == null || pagedResult.list.isEmpty()) {
	        			break;
	        		}
	        		gift = (GiftPojo) pagedResult.list.get(0);
	        		if(gift.isReceived == 0) {
	            		controlButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_get));
		        		msgText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_remain));
		        		// remainPercent holds text such as "35%"; dropping the last character
		        		// leaves "35", which becomes progress 35.
		        		remainProgressBar.setProgress(Integer.valueOf(gift.remainPercent.substring(0, gift.remainPercent.length()-1)));
		        		remainProgressBar.setVisibility(View.VISIBLE);
		        		giftCodeText.setText(gift.remainPercent);
	            	} else {
	            		controlButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_copy));
	            		msgText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_code));
	            		remainProgressBar.setVisibility(View.GONE);
	            		giftCodeText.setText(gift.giftCode);
	            	}
	        	
		    		// is_update_stored_gift is false because a reload claims nothing, so the gift
		    		// center does not need to refresh its stored tab.
		    		Intent intent = new Intent("local.GIFT_INFO_CHANGE_ACTION");
		    		intent.putExtra("GiftPojo", gift);
		    		intent.putExtra("is_update_stored_gift", false);
		        	LocalBroadcastManager.getInstance(this)
						.sendBroadcast(intent);
		    	
	        	// The success case has no break and falls through here, which only leaves the
	        	// inner switch.
	        	default:
	        		break;
	        	}
	        	
	        	// This runs after both success and failure, so the pull-to-refresh indicator
	        	// always stops. A failed reload leaves the views unchanged.
	        	if(isPullRefreshActive()){
					setRefreshingState(false);	
				}
	        	break;
	        case receiveGiftMsg:
	        	switch (msg.arg1) {
	        	case successCode:
	        		try{
	        			GiftPojo remoteGift = (GiftPojo) msg.obj;
	            		// Only isReceived and giftCode are taken from the response; every other
	            		// field of the current gift keeps its loaded value.
	            		gift.isReceived = remoteGift.isReceived;
	            		gift.giftCode = remoteGift.giftCode;
	            		msgText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_code));
	            		giftCodeText.setText(gift.giftCode);
	            		remainProgressBar.setVisibility(View.GONE);
	        			controlButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_copy));
	        			
	        		}catch(Exception e) {
	        			CrashLogger.logError("get data from json error:" + e.getMessage());
	        			e.printStackTrace();
	        		}
	        		break;
	        	
	        	case failCode:
	        		String message = GuideMasterApp.getInstance().getResources().getString(R.string.gift_get_stored_gift_fail);
					// A StatusException carries the server's own message, which replaces the
					// default toast text.
					if (msg.obj instanceof StatusException) {
						
						StatusException se = (StatusException) msg.obj;
						message = se.getMessage();
						if (se.getStatusCode() == 5003003) {
							/*
							 * 当卡密数量不够时返回弹出余量为0%的进度条 
							 **/
							gift.remainCount = 0;
							gift.remainPercent = "0%";
		        			remainProgressBar.setProgress(0);
		        			remainProgressBar.setVisibility(View.VISIBLE);
		        			msgText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_remain));
		        			giftCodeText.setText(gift.remainPercent);
						}
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	        	}
	        	// This is sent after both success and failure. The gift center reads
	        	// is_update_stored_gift, which is absent here, and its default of true makes the
	        	// stored tab refresh as well.
	        	Intent intent = new Intent("local.GIFT_INFO_CHANGE_ACTION");
	        	intent.putExtra("GiftPojo", gift);
	        	intent.putExtra("need_update_stored_gift", true);
	        	LocalBroadcastManager.getInstance(this)
					.sendBroadcast(intent);
	        	break;
        }
        
		// Every message, whether handled here or not, is also passed to the base class.
		return super.handleMessage(msg);
	}
	
	/** event listener **/
	public void onClick(View arg) {
		switch (arg.getId()) {
		case R.id.control_btn:
			// isReceived 0 means a claim attempt. The checks run in order (login, coins, binding,
			// start time), and the first failing check stops before any request is sent.
			if(gift.isReceived == 0) {
				UserPojo user = GuideMasterApp.getInstance().getCurrentUser();
				if (user == null) {
					PageNavigator.showLoginDialogIfNeeded(this);
					break;
				}
				/*
				 * 判断金币是否足够，需判断user是否为null 
				 **/
				if (user != null && gift.coin > user.coin) {
					Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.gift_coin_not_enough), Toast.LENGTH_SHORT).show();
					break;
				}
				/*
				 * 判断是否绑定论坛账号QQ或新浪，需判断user是否为null 
				 **/
				if (user != null && gift.conditions == 1 && (user.isBindQQ != 1 && user.isBindSina != 1)) {
					Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.gift_not_bind), Toast.LENGTH_SHORT).show();
					break;
				}
				
				if (!isStarted()) {
					Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.not_reach_time), Toast.LENGTH_SHORT).show();
					break;
				}
				ReceiveGiftRequest request = new ReceiveGiftRequest();
				request.typedParam().setId(gift.id);
				request.send(new Callback() {
				
					@Override
					public void onSuccess(BasePojo pojo) {
						GiftPojo remoteGift = (GiftPojo)pojo;
	                	Message msg = new Message();
	                	msg.what = receiveGiftMsg;
	                	msg.arg1 = successCode;
	                	msg.obj = remoteGift;
	                	handler.sendMessage(msg);
					}
		
					@Override
					public void onError(Exception e) {
						Message msg = new Message();
	                	msg.what = receiveGiftMsg;
	                	msg.arg1 = failCode;
	                	msg.obj = e;
	                	handler.sendMessage(msg);
					}

				});
				}else {
					// API 11 added android.content.ClipboardManager with ClipData; older devices
					// fall back to android.text.ClipboardManager. Both copy the text currently
					// shown, which is the gift code once the gift is received.
					if (DeviceUtil.getSdkVersion() >= 11) {
			        	ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			            //复制   
			            ClipData clip = ClipData.newPlainText("label", giftCodeText.getText());  
			            clipboard.setPrimaryClip(clip);
			        }else {
			        	android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			        	clipboard.setText(giftCodeText.getText());
			        }
					Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.gift_send_to_clipboard_success), Toast.LENGTH_SHORT).show();
				}
			break;
		case R.id.first_mixed_btn:
			this.finish();
			break;
		case R.id.second_mixed_btn:
			PageNavigator.openForumInfo(this, 
					game.getPageCount(), 0);
			break;
		}
	}
	/**
	 * 初始化页面内容
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must pass the GiftPojo extra; everything below reads gift directly.
		gift = (GiftPojo) getIntent().getParcelableExtra("GiftPojo");
		game = GuideMasterApp.getInstance().getDbManager().getGamePkgDao().queryGamePkgByGameId(gift.gameId);
		// The title bar gets the extra game-area entry only when the game is known locally and its
		// progress is 1.
		if (game != null && game.getProgress() == 1) {
			showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_gift_detail), R.layout.main_gift_detail,
					new int[]{R.drawable.go_back_selector, R.string.page_title_game_area});
		} else {
			showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_gift_detail), R.layout.main_gift_detail,
					new int[]{R.drawable.go_back_selector});
		}
		
		bannerImage = (ImageView) findViewById(R.id.banner_image);
		nameText = (TextView) findViewById(R.id.name_text);
		contentText = (TextView) findViewById(R.id.content_text);
		approachText = (TextView) findViewById(R.id.approach_text);
		costText = (TextView) findViewById(R.id.cost_text);
		receiveTimeText = (TextView) findViewById(R.id.receive_time_text);
		validTimeText = (TextView) findViewById(R.id.valid_time_text);
		msgText = (TextView) findViewById(R.id.msg_text);
		giftCodeText = (TextView) findViewById(R.id.gift_code_text);
		controlButton = (Button) findViewById(R.id.control_btn);
		conditionText = (TextView) findViewById(R.id.condition_text);
		remainProgressBar = (ProgressBar) findViewById(R.id.remain_progressbar);
		
		setPullRefreshListener(this,
				new View[] { findViewById(R.id.scroll_view)});
		controlButton.setOnClickListener(this);
		
		LinearLayout.LayoutParams aram = (LinearLayout.LayoutParams)bannerImage.getLayoutParams();
		int width = DeviceUtil.getScreenWidth(this);
		// This ties the banner's height to the screen width. For example, a 1080-pixel-wide screen
		// gives 1080 / 2.897436, about 372.76, which is truncated to 372 pixels.
		aram.height = (int) (width/2.897436f);
		 ImageLoader loader = ImageLoader.getInstance();
		 loader.display(gift.bannerUrl, bannerImage, width);
		 
		 nameText.setText(gift.title);
		 
		 if (gift.conditions == 0) {
		 	conditionText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_condition) + GuideMasterApp.getInstance().getResources().getString(R.string.gift_do_not_need_bind));
		 } else {
		 	conditionText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_condition) + GuideMasterApp.getInstance().getResources().getString(R.string.gift_need_bind));
		 }
		 contentText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_content) + gift.content);
		 approachText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_exchange_method) + gift.approach);
		 costText.setText(getString(R.string.gift_coin, gift.coin));
		 // substring(5) drops the first five characters, which in the yyyy-MM-dd HH:mm form are
		 // the year and its dash. End and valid-until times therefore show without the year, while
		 // start times stay in full.
		 String endTime = gift.endTime.substring(5);
		 String validTime = gift.validTime.substring(5);
		 receiveTimeText.setText(getString(R.string.gift_receive_time, gift.startTime, endTime));
		 validTimeText.setText(gift.validStartTime + "~" + validTime);
		 if (gift.isReceived == 0) {
			 // An unclaimed gift that has ended or has no codes left gets a disabled button; a
			 // parse failure in isEnded also disables it.
			 if (isEnded() || gift.remainCount == 0) {
				 controlButton.setEnabled(false);
			 }
			 controlButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_get));
			 msgText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_remain));
			 remainProgressBar.setProgress(Integer.valueOf(gift.remainPercent.substring(0, gift.remainPercent.length()-1)));
			 giftCodeText.setText(gift.remainPercent);
			 
		 }else {
			 controlButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_copy));
			 remainProgressBar.setVisibility(View.GONE);
			 msgText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.gift_code));
			 giftCodeText.setText(gift.giftCode);
		 }
		 registerUiReceiver("local.USER_STATE_CHANGE_ACTION");
		 // The Intent's values stay on screen until the server reply replaces them.
		 loadGiftList();
	}
	
	@Override
	public void onRefreshStarted(View view) {
		// Pull-to-refresh reloads the gift, and handleMessage stops the indicator when the reply
		// arrives.
		loadGiftList();
	}
}
