/*
 * Builds a full-screen floating panel, shown over other apps through WindowManager, with four tab
 * pages: a guide browser, a paged gift list, a plugin grid and a "more" grid of device toggles.
 * The constructor inflates the layout and fills a static WindowManager.LayoutParams shared by
 * every instance. It also starts the first gift-page request and the plugin-list request, and
 * registers a local broadcast receiver that shows short tips; the panel starts GONE. showTab sizes
 * the window to the display, passes it to updateViewLayout and switches the visible page, so this
 * view must already be added to the window manager. All clicks go through onClick, which first
 * closes the panel and shows the CircleButton, then acts by view id; unregisterToastReceiver
 * releases the receiver when the panel is discarded.
 */
package com.velnebex.guidemaster.window;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.GetAppInfoListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GetGameGiftListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.AppDetailPage;
import com.velnebex.guidemaster.page.ForumInfoPage;
import com.velnebex.guidemaster.page.GiftDetailPage;
import com.velnebex.guidemaster.page.adapter.GiftAdapter;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.gridlayout.GridLayout;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.AppPackages;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.ScreenshotTaker;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.velnebex.guidemaster.webview.FloatBrowserLayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 更多窗口
 * 
 */
public class CenterDialog extends RelativeLayout implements KeyEvent.Callback, View.OnClickListener {
	/**
	 * Kept because the plugin callback inflates grid items long after the constructor returns.
	 */
	LayoutInflater inflater;
	/**
	 * currentTab is the index into pages and tabButtons (0 guide, 1 gift, 2 plugin, 3 more);
	 * itemWidth is computed in setupGridColumns and applied by styleGridItem.
	 */
	private int currentTab, itemWidth;
	private CircleButton circleButton;
	private WindowManager windowManager;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so every CenterDialog shares one params object; the first constructor creates it,
	 * and showTab later overwrites its width and height with the display size.
	 */
	private static WindowManager.LayoutParams sharedLayoutParams;
	/** 主layout */
	private RelativeLayout contentLayout; 
	/** 游戏信息对象 */
	private GuideItem gameEntity;
	/** 底部tab按钮 */
	private ScaleRadioButton[] tabButtons;
	/**
	 * Set while a gift page request is in flight so onLoadMore does not start a second one; both
	 * callback paths clear it.
	 */
	boolean loading;
	/**
	 * Plugin list from the server; items that are not installed store their index into this list
	 * as their tag.
	 */
	List<AppPojo> plugins;
	/**
	 * Copied from the server page info of the last gift response and compared to decide whether
	 * load-more stays enabled.
	 */
	int currentPage, totalPages;
	/**
	 * Incremented before each gift request, so starting from 0 the first request asks for page 1.
	 */
	private int pageIndex;
	/** 攻略页浏览器 */
	private FloatBrowserLayer guideBrowser;
	/** 礼包页容器 */
	private FrameLayout giftFrame;
	/** 攻略页是否已加载 */
	private boolean guideLoaded;
	/** 内存清理按钮 */
	private ScaleRadioButton memclearBtn;
	/** 无插件提示 */
	TextView nonePluginText;
	private TextView toastText;
	/** 更多页开关按钮 */
	private CheckBox wifiBtn, gprsBtn, volumeBtn, questionBtn, settingBtn, screenshotBtn;
	/**
	 * Same order as tabButtons, so one tab index selects both the page and its button.
	 */
	private View[] pages;
	/** 分页容器 */
	private ScrollView pluginScroll, moreScroll;
	/** 提示布局 */
	private LinearLayout toastLayout;
	/** 游戏攻略中的礼包list */
	XListView giftList;
	/** 插件最新一览 */
	GridLayout pluginGrid;
	private ImageView backImage, reloadImage;
	/** 无数据时显示 */
	ScaleRadioButton noDataButton;
	/** 更多Grid */
	private GridLayout moreGrid;
	/** 底部tab图片 */
	private ScaleRadioButton moreImage, guideImage, giftImage, pluginImage;
	/** 礼包list数据 */
	ArrayList<GiftPojo> gifts;
	/** 适配器 */
	GiftAdapter giftAdapter;
	Context context;
	/**
	 * 19 and 20 are assigned as view ids to plugin grid items so that onClick can tell launchable
	 * apps from ones needing a detail page; pageSize is the gift count per request.
	 */
	private final int appLaunchId = 19, appDetailId = 20, pageSize = 10; 
	private BroadcastReceiver toastReceiver;

	/**
	 * Builds the panel once per game entry: inflates and binds views, seeds the toggle boxes from
	 * current device state, configures the guide browser with the game id, wires listeners, and
	 * starts the gift and plugin requests whose callbacks fill the views later.
	 */
	@SuppressWarnings("deprecation")
	public CenterDialog(Context context, CircleButton circleButton, GuideItem gameEntity) {
		super(context);
		this.context = context;
		this.circleButton = circleButton;
		this.gameEntity = gameEntity;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.window_center_dialog, this);
		setBackgroundColor(getResources().getColor(R.color.float_window_bg_color));
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		contentLayout = (RelativeLayout) findViewById(R.id.window_layout);

		// Only the first instance fills these fields; later instances reuse them unchanged.
		if (sharedLayoutParams == null) {
			sharedLayoutParams = new WindowManager.LayoutParams();
			sharedLayoutParams.x = 0;
			sharedLayoutParams.y = 0;
			sharedLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			sharedLayoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			sharedLayoutParams.format = PixelFormat.RGBA_8888;
			sharedLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		}

		pluginGrid = (GridLayout) findViewById(R.id.plugin_grid);
		nonePluginText = (TextView) findViewById(R.id.none_plugin_text);
		noDataButton = (ScaleRadioButton) findViewById(R.id.no_data_button);
		toastText = (TextView) findViewById(R.id.toast_text);
		toastLayout = (LinearLayout) findViewById(R.id.toast_linear);

		backImage = (ImageView) findViewById(R.id.back_image);
		reloadImage = (ImageView) findViewById(R.id.reload_image);
		pluginScroll = (ScrollView) findViewById(R.id.plugin_scroll);
		moreGrid = (GridLayout) findViewById(R.id.more_grid);
		moreScroll = (ScrollView) findViewById(R.id.more_scroll);
		guideBrowser = (FloatBrowserLayer) findViewById(R.id.guide_browser);
		giftFrame = (FrameLayout) findViewById(R.id.game_gift_frame);

		questionBtn = (CheckBox) findViewById(R.id.question_btn);
		settingBtn = (CheckBox) findViewById(R.id.setting_btn);
		screenshotBtn = (CheckBox) findViewById(R.id.screenshot_btn);
		volumeBtn = (CheckBox) findViewById(R.id.volume_btn);
		wifiBtn = (CheckBox) findViewById(R.id.wifi_btn);
		gprsBtn = (CheckBox) findViewById(R.id.gprs_btn);
		volumeBtn.setChecked(DeviceUtil.isSoundOn());
		wifiBtn.setChecked(DeviceUtil.isWifiEnabled());
		gprsBtn.setChecked(DeviceUtil.isMobileDataEnabled());
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// The guide browser receives the game id as a "gameId" argument; it is not loaded until
		// the guide tab is first shown.
		hashMap.put("gameId", String.valueOf(this.gameEntity.getGuideId()));
		guideBrowser.setArgValues(hashMap);
		guideBrowser.setIsLoadWithAccessLocal(false);

		pages = new View[] { guideBrowser, giftFrame, pluginScroll, moreScroll };

		// The gift request is sent before the gifts list is created a few lines below; its
		// callback adds to that list once a response arrives.
		loadGifts();
		setupGridColumns();

		memclearBtn = (ScaleRadioButton) findViewById(R.id.memclear_btn);
		moreImage = (ScaleRadioButton) findViewById(R.id.more_image);
		guideImage = (ScaleRadioButton) findViewById(R.id.guide_image);
		giftImage = (ScaleRadioButton) findViewById(R.id.gift_image);
		pluginImage = (ScaleRadioButton) findViewById(R.id.plugin_image);

		tabButtons = new ScaleRadioButton[] { guideImage, giftImage, pluginImage, moreImage };

		gifts = new ArrayList<GiftPojo>();
		giftList = (XListView) findViewById(R.id.gift_list);
		giftAdapter = new GiftAdapter(GuideMasterApp.getInstance(), gifts);
		giftList.setAdapter(giftAdapter);
		giftList.setPullRefreshEnable(false);
		giftList.setPullLoadEnable(true);
		giftList.setDivider(null);
		giftList.setXListViewListener(new XListView.XListViewListener() {
			@Override
			public final void onRefresh() {

			}

			@Override
			public final void onLoadMore() {
				// Skips the request while a previous page is still loading, so repeated pulls do
				// not skip page numbers.
				if (!loading) {	
					loadGifts();
				}
			}
		});

		// 礼包列表项，点击事件Listener
		giftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent = new Intent(context, GiftDetailPage.class);
				// The list position is reduced by one before lookup, so row 1 opens gift 0.
				intent.putExtra("GiftPojo", giftAdapter.getGift(position - 1));
				intent.putExtra("position", position - 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				// The panel is hidden after starting the detail activity so it does not cover it.
				hide();
			}
		});
		
		// 接收本地广播，显示提示信息
		toastReceiver = new BroadcastReceiver() {
			// Shows the "tip" extra for 3000 ms with a fade in and fade out; a second broadcast
			// inside that window replaces the text and schedules another hide.
			public final void onReceive(Context context, Intent intent) {
				Animation fadeIn = AnimationUtils.loadAnimation(CenterDialog.this.context,
						R.anim.umeng_socialize_fade_in);
				final Animation fadeOut = AnimationUtils.loadAnimation(CenterDialog.this.context,
						R.anim.umeng_socialize_fade_out);
				toastText.getBackground().setAlpha(180);
				toastText.setText(intent.getStringExtra("tip"));
				toastLayout.setAnimation(fadeIn);
				toastLayout.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						toastLayout.setAnimation(fadeOut);
						toastLayout.setVisibility(View.GONE);
					}
				}, 3000);
			}
		};

		localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
		// This registration is held by the LocalBroadcastManager singleton until
		// unregisterToastReceiver is called.
		localBroadcastManager.registerReceiver(toastReceiver, new IntentFilter("local.LOCAL_SHOW_TOAST_ACTION"));
		setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		moreImage.setOnClickListener(this);
		guideImage.setOnClickListener(this);
		giftImage.setOnClickListener(this);
		pluginImage.setOnClickListener(this);
		backImage.setOnClickListener(this);
		reloadImage.setOnClickListener(this);
		findViewById(R.id.none_view).setOnClickListener(this);
		findViewById(R.id.main_img).setOnClickListener(this);
		volumeBtn.setOnClickListener(this);
		wifiBtn.setOnClickListener(this);
		gprsBtn.setOnClickListener(this);
		questionBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		screenshotBtn.setOnClickListener(this);
		memclearBtn.setOnClickListener(this);

		// Hidden until showTab makes it visible.
		setVisibility(View.GONE);
		
		 pluginGrid.removeAllViews();
		 GetAppInfoListRequest appInfoListRequest = new GetAppInfoListRequest();
		 // Requests the plugin list (type 1) for this game; results are applied on the main thread
		 // because they change views.
		 appInfoListRequest.getRequestParam().setType(1).setGameId(gameEntity.getGuideId());
		 appInfoListRequest.send(new Callback() {
			 public void onSuccess(BasePojo target) {
					final PagedResult result = (PagedResult) target;
					ThreadUtil.runOnMain(new Runnable() {
						public void run() {
							int pluginNum = result.list.size();
							int columnCount = pluginGrid.getColumnCount();
							// Stored so appDetailId clicks can map an item tag back to its
							// AppPojo.
							plugins = result.list;
							for (int i = 0; i < pluginNum; i++) {
								// 从平台查出来的
								AppPojo appPojo = (AppPojo) result.list.get(i);
								String mPackageName = appPojo.packageName;
								LinearLayout child = (LinearLayout) inflater.inflate(R.layout.item_floatwin_plugin, pluginGrid, false);
								GridLayout.LayoutParams params = (GridLayout.LayoutParams) child.getLayoutParams();
								// Each cell gets an equal share of the screen width minus both
								// side margins, less 2 px; for example 1080 px width, 30 px
								// margin, 4 columns gives (1080 - 60) / 4 - 2 = 253.
								params.width = (getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelOffset(R.dimen.center_dialog_margin_offset)* 2) / columnCount - 2;
								// A short name is preferred; the full app name is used when the
								// short name is null or empty.
								if(!TextUtils.isEmpty(appPojo.shortName)){
									((TextView) child.findViewById(R.id.name_text)).setText(appPojo.shortName);
								}else{
									((TextView) child.findViewById(R.id.name_text)).setText(appPojo.appName);
								}
								int res = (int) context.getResources().getDimension(R.dimen.my_game_icon_width);
								ImageLoader.getInstance().display(appPojo.iconUrl,
										(ImageView) child.findViewById(R.id.banner_image), res, res);
								// Installed apps keep their package name as tag for launching;
								// others keep their list index for the detail page.
								if(AppPackages.isPackageInstalled(context, mPackageName)){
									child.setId(appLaunchId);
									child.setTag(mPackageName);
								} else {
									child.setId(appDetailId);
									child.setTag(i);
								}
								// Only items in the first row, i < columnCount, get top and bottom
								// margins.
								if(i < columnCount){ 
									int bottomPadding = (int) getResources().getDimension(R.dimen.floatwin_plugin_bottom_offset);
									params.setMargins(0, bottomPadding, 0, bottomPadding);
								}
								child.setLayoutParams(params);
								child.setOnClickListener(CenterDialog.this);
								pluginGrid.addView(child);
							}
							// With no plugins the grid visibility is left unchanged and only the
							// empty-state text is set.
							if(pluginNum > 0){
								nonePluginText.setVisibility(View.GONE);
								pluginGrid.setVisibility(View.VISIBLE);
							}else{
								nonePluginText.setText(context.getString(R.string.wintab_none_plugin));
							}
						}
					});
				}

				public void onError(Exception e) {
					ThreadUtil.runOnMain(new Runnable() {
						public void run() {
							// A failed request shows the same empty-state text as an empty result.
							nonePluginText.setText(context.getString(R.string.wintab_none_plugin));
						}
					});
				}
			});
	}

	/**
	 * Returns null until the first CenterDialog has been constructed.
	 */
	public static WindowManager.LayoutParams getSharedLayoutParams() {
		return sharedLayoutParams;
	}

	/** 设置tab窗口content高度 */
	private void sizeChildHeight(View content, int number) {
		// Only tabs 0 and 1 are resized: number above 1 maps to 5 and skips the block, so the
		// plugin and more pages keep their layout height.
		float sysActionHight = 0;
		int tabNumber = 4;
		
		if(number > 1) {
			tabNumber = 5;
		}else {
			tabNumber = 4;
		}
		if (tabNumber == 4) {
			// The action bar height is only read on SDK levels above 10; otherwise it counts as 0.
			if (DeviceUtil.getSdkVersion() > 10) {
				int textSizeAttr[] = new int[] { android.R.attr.actionBarSize };
				TypedArray typedArray = context.obtainStyledAttributes(textSizeAttr);
				sysActionHight = typedArray.getDimension(0, 0);
			}
			int realHeight = getResources().getDisplayMetrics().heightPixels;
			Rect rect = new Rect();
			content.getWindowVisibleDisplayFrame(rect);
			float contentTop = rect.top;
			// Height is screen height minus the status area top, both margins and the action bar;
			// for example 1920 - 60 - 2 * 24 - 112 = 1700 px.
			int mHeight = (int) (realHeight - contentTop - 2 * getResources().getDimension(R.dimen.center_dialog_margin_offset) - sysActionHight);
			content.setLayoutParams(new FrameLayout.LayoutParams(-1, mHeight));
		}
	}

	/**
	 * Picks a border background from the item's row and column; later checks override earlier
	 * ones, so the last-row and last-column rules win.
	 */
	private void styleGridItem(View view, GridLayout gridLayout, int childIndex) {
		int columnCount = gridLayout.getColumnCount();
		int childCount = gridLayout.getChildCount();

		int resId = R.drawable.bg_bottom_right_border_selector;
		if (childIndex % columnCount == 0) {
			resId = R.drawable.float_icon_bg_long_right_bottom_selector;
		}

		// 第一个或者底行
		if (childIndex == 0 || (childIndex >= ((childCount - 1) / columnCount) * columnCount && childIndex % columnCount == 0)) {
			resId = R.drawable.float_icon_bg_bottom_right_selector;
		}

		// 第一行
		if (childIndex < columnCount && childIndex > 0) {
			resId = R.drawable.float_icon_bg_right_bottom_selector;
		}

		// 最后一行
		boolean isLastRow = false;
		// With 10 children and 4 columns, indices 8 and 9 end here; index 3 is first-row but then
		// last-column, giving the bottom-only border.
		if (childIndex >= ((childCount - 1) / columnCount) * columnCount) {
			resId = R.drawable.float_icon_bg_right_selector;
			isLastRow = true;
		}

		// 最后一列
		if (childIndex % columnCount == (columnCount - 1)) {
			// A cell in both the last row and last column gets no border.
			resId = isLastRow ? R.drawable.bg_none_border_selector : R.drawable.float_icon_bg_bottom_selector;
		}
		view.setBackgroundResource(resId);
		view.setPadding(0, (int) getResources().getDimension(R.dimen.common_child_offset), 0, (int) getResources().getDimension(R.dimen.common_child_offset));
		// Relies on itemWidth, so setupGridColumns must have run first.
		view.getLayoutParams().width = itemWidth;
	}

	/** 更新tab */
	private void updateTabs(int selectedTab) {
		// Only the selected button is checked here; other buttons are not unchecked in this loop.
		for (int i = 0; i < pages.length; i++) {
			if (i == selectedTab) {
				pages[i].setVisibility(View.VISIBLE);
				tabButtons[i].setChecked(true);
			} else {
				pages[i].setVisibility(View.GONE);
			}
		}
		// 控制头部前进返回button显示隐藏
		if (selectedTab == 0) {
			// The guide URL is loaded only on the first visit to tab 0; later visits keep the
			// browser's current page.
			if (!guideLoaded) {
				guideBrowser.reloadUrl();
				guideLoaded = true;
			}
			backImage.setVisibility(View.VISIBLE);
			reloadImage.setVisibility(View.VISIBLE);
		} else {
			backImage.setVisibility(View.GONE);
			reloadImage.setVisibility(View.GONE);
		}
		// Resizes after the switch so the height is measured for the page now visible.
		sizeChildHeight(pages[selectedTab], selectedTab);
	}

	private void toggleTab(int tab) {
		// Tapping the tab that is already current closes the panel instead of reselecting it.
		if (currentTab == tab) {
			setVisibility(View.GONE);
			circleButton.show();
		} else {
			// showTab also calls updateTabs, so the page switch runs twice on this path.
			updateTabs(tab);
			showTab(tab);
			circleButton.hide();
		}
	}

	/** 执行设置更多窗口tab列数 */
	private void setupGridColumns() {
		int realWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Column count comes from the screen width in dp: under 360 gives 3, 360 to 479 gives 4,
		// 480 and above gives 5; the plugin grid uses the same count.
		int wid = DisplayUtil.pxToDp(context, realWidth);
		int columnCount = 3;
		if (wid >= 360) {
			columnCount = 4;
		}
		if (wid >= 480) {
			columnCount = 5;
		}

		// itemWidth uses the same formula as the plugin cell width, so both grids line up.
		itemWidth = (realWidth - getResources().getDimensionPixelOffset(R.dimen.center_dialog_margin_offset) * 2) / columnCount - 2;
		moreGrid.setColumnCount(columnCount);
		for (int i = 0; i < moreGrid.getChildCount(); i++) {
			styleGridItem(moreGrid.getChildAt(i), moreGrid, i);
		}
		pluginGrid.setColumnCount(columnCount);
	}

	// 获取礼包数据（分页）
	private void loadGifts() {
		loading = true;
		//添加游戏信息
		GetGameGiftListRequest getGameGiftListRequest = new GetGameGiftListRequest();
		getGameGiftListRequest.getRequestParam().setGameId(gameEntity.getGuideId());
		// Gift id 0 is sent as a fixed request parameter.
		getGameGiftListRequest.getRequestParam().setGiftId(0);
		// The page number advances before sending, even if the request later fails.
		pageIndex++;
		getGameGiftListRequest.getPage().setIndex(pageIndex);
		getGameGiftListRequest.getPage().setCount(pageSize);
		getGameGiftListRequest.send(new Callback(){
			@Override
			public void onSuccess(BasePojo target) {
				final PagedResult result = (PagedResult)target;
				totalPages = result.page.totalPage;
				currentPage = result.page.currPage;
				ThreadUtil.runOnMain(new Runnable() {
					@Override
					public void run() {
						ThreadUtil.runOnMain(new Runnable() {
							
							@Override
							public void run() {
								gifts.addAll(result.list);
								// Load-more is turned off once the server reports the current page
								// has reached the total; for example page 3 of 3 disables it.
								if (currentPage >= totalPages) {
									giftList.setPullLoadEnable(false);
								} else {
									giftList.setPullLoadEnable(true);
								}
								// An empty page shows the no-data button and makes the list
								// invisible.
								if(result.list.size() == 0) {
									noDataButton.setVisibility(View.VISIBLE);
									giftList.setVisibility(View.INVISIBLE);
								} else {
									noDataButton.setVisibility(View.GONE);
									giftList.setVisibility(View.VISIBLE);
									// The adapter is given the same gifts list that new pages are
									// appended to.
									giftAdapter.setGifts(gifts);
									giftAdapter.notifyDataSetChanged();
								}
								giftList.stopLoadMore();
								giftAdapter.notifyDataSetChanged();
								// Cleared last so onLoadMore can request the next page only after
								// the views are updated.
								loading = false;
							}
						});
					}
				});
			}
			
			@Override
			public void onError(Exception e) {
				ThreadUtil.runOnMain(new Runnable() {
					public void run() {
						ThreadUtil.runOnMain(new Runnable() {					
							@Override
							public void run() {
								noDataButton.setVisibility(View.VISIBLE);
								giftList.setVisibility(View.GONE);
								noDataButton.setText(R.string.error_load_fail);
								// After an error load-more stays disabled, so no further pages are
								// requested from the list.
								giftList.setPullLoadEnable(false);
								giftList.stopLoadMore();
								loading = false;
							}
						});
					}
				});
				CrashLogger.logError("get game gift list server error:" + e.getMessage());
			}				
		});
	}
			
	
	/**
	 * Shows the guide tab and keeps the circle button hidden while the panel is open.
	 */
	private void returnToGuide() {
		showTab(0);
		circleButton.hide();
	}

	/**
	 * Opens the panel on a tab index from 0 to 3; other values are ignored. The view must already
	 * be attached to windowManager, because updateViewLayout requires it.
	 */
	@SuppressWarnings("deprecation")
	public final void showTab(int tab) {
		if (tab < 0 || tab > 3){
			return;
		}
		
		currentTab = tab;
		if (tab == 3) {
			// On the more tab the wifi box is refreshed at once, while the mobile-data box is
			// refreshed after a 1000 ms delay through ThreadUtil.
			if (DeviceUtil.isWifiEnabled()) {
				wifiBtn.setChecked(true);
			} else {
				wifiBtn.setChecked(false);
			}
			
			ThreadUtil.scheduleDelayed(1000L, new Runnable() {
				public void run() {
					gprsBtn.setChecked(DeviceUtil.isMobileDataEnabled());
				}
			});
			this.findViewById(R.id.bg_linear).invalidate();
		}
		sizeChildHeight(pages[tab], tab);
		
		Display display = windowManager.getDefaultDisplay();
		// The shared params take the full display size each time, so the window covers the screen
		// after a rotation too.
		sharedLayoutParams.width = display.getWidth();
		sharedLayoutParams.height = display.getHeight();
		windowManager.updateViewLayout(this, sharedLayoutParams);
		updateTabs(tab);
		setVisibility(View.VISIBLE);
	}

	/** 更新底部button的显示 */
	public final void updateTabButtons(AppPojo appPojo) {
		// With no app info the gift and plugin tabs are hidden, while the guide tab's visibility
		// is left as it was.
		if (appPojo == null) {
			giftImage.setVisibility(View.GONE);
			pluginImage.setVisibility(View.GONE);
		} else {
			if(appPojo.giftCount > 0) {
				giftImage.setVisibility(View.VISIBLE);
			} else {
				giftImage.setVisibility(View.GONE);
			}
			if(appPojo.pluginCount > 0) {
				pluginImage.setVisibility(View.VISIBLE);
			} else {
				pluginImage.setVisibility(View.GONE);
			}
			if(appPojo.guideCount > 0) {
				guideImage.setVisibility(View.VISIBLE);
			} else {
				guideImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Removing the question button shifts later items' positions, so every remaining item is
	 * restyled to match its new row and column.
	 */
	public final void refreshGridItems(AppPojo appPojo) {
		if(appPojo != null) {
			if(appPojo.guideCount == 0) {
				moreGrid.removeView(questionBtn);
			}
			for (int i = 0; i < moreGrid.getChildCount(); i++) {
				styleGridItem(moreGrid.getChildAt(i), moreGrid, i);
			}
		}
	}

	/**
	 * Visible means the panel is open; GONE is the only hidden state this class sets.
	 */
	public final boolean isShowing() {
		return (getVisibility() == View.VISIBLE);
	}

	public final void hide() {
		setVisibility(View.GONE);
		circleButton.show();
	}

	/**
	 * Must be called when the panel is discarded; otherwise the singleton keeps a reference to
	 * this receiver.
	 */
	public final void unregisterToastReceiver() {
		destroyDrawingCache();
		localBroadcastManager.unregisterReceiver(toastReceiver);
	}
	
	// 拦截返回按钮
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key acts on release: on the guide tab it steps the browser back while it has
		// history, otherwise it closes the panel.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (currentTab == 0 && guideBrowser.canGoBack()) {
				guideBrowser.goBack();
			} else {
				setVisibility(View.GONE);
				circleButton.show();
			}
		}
		// Returning true consumes every key event, so no key reaches views behind the panel.
		return true;
	}
	
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		// Consumes all keyboard shortcuts as well.
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Any click except on the content area closes the panel first; the close is counted in
		// analytics only when the clicked view's id is not found inside the content area, such as
		// the outer background.
		if (!v.equals(contentLayout)) {
			if(contentLayout.findViewById(v.getId()) == null) {
				MobclickAgent.onEvent(context, "window_close");
			}
			setVisibility(View.GONE);
			circleButton.show();
		}
		// Clicks on the panel itself or the content area do nothing more; the cases below that
		// need the panel open reopen it.
		if (!v.equals(this) && !v.equals(contentLayout)) {
			int id = v.getId();
			HashMap<String, String> hashMap = new HashMap<String, String>();
			switch (id) {
			case appLaunchId: {
				hashMap.put("box_name", "" + v.getTag());
				MobclickAgent.onEvent(context, "window_boxs", hashMap);
				// The tag holds the package name here; if the package has no launch intent nothing
				// is started.
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage((String) v.getTag());
				if (launchIntent != null) {
					context.startActivity(launchIntent);
				}
				break;
			}
			case appDetailId: {
				hashMap.put("box_name", "" + v.getTag());
				MobclickAgent.onEvent(context, "window_boxs", hashMap);
				// The tag holds an index into plugins here.
				AppPojo appPojo = plugins.get((Integer) v.getTag());
				Intent detailIntent = new Intent(context, AppDetailPage.class);
				detailIntent.putExtra("app_pojo", appPojo);
				detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				detailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(detailIntent);
				break;
			}
			case R.id.screenshot_btn:
				hashMap.put("type", "cut");
				MobclickAgent.onEvent(context, "window_more", hashMap);
				// Screenshots need root; without it a toast is shown and nothing else happens.
				if (!ScreenshotTaker.getInstance().requestRoot()) {
					Toast.makeText(context, context.getString(R.string.state_not_root), Toast.LENGTH_SHORT).show();
				} else {
					circleButton.hide();
					FloatWindowManager.showScreenshotButton(false, gameEntity, 0).show();
				}
				break;
			case R.id.volume_btn:
				hashMap.put("type", "sound");
				MobclickAgent.onEvent(context, "window_more", hashMap);
				// The toast reports the state after toggling, and showTab(3) reopens the more tab
				// after the initial close.
				if (DeviceUtil.toggleMute()) {
					Toast.makeText(context, context.getString(R.string.app_voice_opened), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, context.getString(R.string.app_voice_closed), Toast.LENGTH_SHORT).show();
				}
				showTab(3);
				circleButton.hide();
				volumeBtn.setChecked(DeviceUtil.isSoundOn());
				break;

			case R.id.wifi_btn:
				hashMap.put("type", "wifi");
				MobclickAgent.onEvent(context, "window_more", hashMap);
				// The wifi box is not set here; showTab(3) refreshes it from the device state.
				DeviceUtil.toggleWifi();
				showTab(3);
				circleButton.hide();
				break;
			case R.id.gprs_btn:
				hashMap.put("type", "gprs");
				MobclickAgent.onEvent(context, "window_more", hashMap);
				// A state that the toggle left unchanged counts as failure. The box is unchecked, and
				// the break skips reopening the tab, so the dialog stays closed.
				boolean dataWasOn = DeviceUtil.isMobileDataEnabled();
				DeviceUtil.toggleMobileData();
				// Comparing the state before and after the toggle detects a toggle that changed
				// nothing.
				if (dataWasOn == DeviceUtil.isMobileDataEnabled()) {
					Toast.makeText(context, context.getString(R.string.app_gprs_open_fail), Toast.LENGTH_SHORT).show();
					gprsBtn.setChecked(false);
					break;
				} else {
					if (DeviceUtil.isMobileDataEnabled()) {
						Toast.makeText(context,
								context.getString(R.string.app_gprs_opened),
								Toast.LENGTH_SHORT).show();
						gprsBtn.setChecked(true);
					} else {
						Toast.makeText(context, context.getString(R.string.app_gprs_closed), Toast.LENGTH_SHORT).show();
						gprsBtn.setChecked(false);
					}
				}
				// Only a state change reaches here and reopens the more tab.
				showTab(3);
				circleButton.hide();
				break;
			case R.id.none_view:
			case R.id.main_img:
				setVisibility(View.GONE);
				circleButton.show();
				break;
			// Tab buttons go through toggleTab, which reopens the panel unless the tab was already
			// current.
			case R.id.guide_image:
				MobclickAgent.onEvent(context, "window_guiedelook");
				toggleTab(0);
				break;
			case R.id.gift_image:
				MobclickAgent.onEvent(context, "window_gift");
				toggleTab(1);
				break;
			case R.id.plugin_image:
				toggleTab(2);
				break;
			case R.id.more_image:
				toggleTab(3);
				break;
			case R.id.back_image:
				// The browser steps back only when it has history; either way the guide tab is
				// shown again.
				if (guideBrowser.canGoBack()) {
					guideBrowser.goBack();
				}
				returnToGuide();
				break;
			case R.id.reload_image:
				// Reloads the current guide page and turns on pull refresh before showing the
				// guide tab.
				guideBrowser.reloadPage();
				guideBrowser.setPullRefreshEnable(true,true);
				returnToGuide();
				break;
			case R.id.memclear_btn:
				hashMap.put("type", "ram");
				MobclickAgent.onEvent(context, "window_more", hashMap);
				// Clearing memory leaves the panel closed.
				DeviceUtil.cleanMemory(context); 
				break;
			default:
				if (gameEntity != null) {
					gameEntity.getGuideId();
					// The forum id passed to the question page is taken from getPageCount.
					Integer forumId = gameEntity.getPageCount();
					gameEntity.getCoverUrl();
					switch (id) {
						case R.id.question_btn: {
							hashMap.put("type", "ask");
							MobclickAgent.onEvent(context, "window_more", hashMap);
							// Page type 1 is passed to ForumInfoPage along with the forum id.
							Integer pageType = 1;
							Intent intent = new Intent(this.context, ForumInfoPage.class);
							intent.putExtra("forumId", forumId);
							intent.putExtra("page_type", pageType);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							this.context.startActivity(intent);
							break;
						}
						case R.id.setting_btn:
							hashMap.put("type", "set");
							MobclickAgent.onEvent(context, "window_more", hashMap);
							// Opens the float settings with the game's description.
							PageNavigator.openFloatSetting(context, gameEntity.getDescription(), true);
							break;
						default:
							break;
					}
				}
				break;
			}
		}
	}

	/**
	 * 设置wifi按钮选中状态
	 */
	public void setWifiCbCheck(boolean isWifiOpen) {
		// Lets outside code keep the wifi box in step with the device after a state change.
		wifiBtn.setChecked(isWifiOpen);
		wifiBtn.invalidate();
	}
}
