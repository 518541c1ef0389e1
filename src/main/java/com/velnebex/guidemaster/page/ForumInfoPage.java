/*
 * Shows the forum page for one app, which is a header with the app's artwork and a download,
 * install or launch button, above a pager of web tabs with one tab per post type. onCreate builds
 * the popup menu, shows a loading dialog and calls requestAppInfo. The network callback posts a
 * Message to handler, and handleMessage then inflates the layout, binds the view fields, sets the
 * control button state and calls setupTabs. Tabs load lazily: TabViewAdapter and onPageSelected
 * call loadTab, which records loaded tabs in the loadedTabs bitmask. The view fields stay null
 * until the first successful response, so onResume and the broadcast handler check controlImage
 * before using them.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.request.GetForumDetailInfoRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.TabSectionCallback;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.LoadingDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.ui.anim.Flip3DAnimation;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.ui.widget.CustomViewPager;
import com.velnebex.guidemaster.ui.widget.LeftRadioButton;
import com.velnebex.guidemaster.ui.widget.TrackHorTabView;
import com.velnebex.guidemaster.util.AppPackages;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.HeaderBrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ForumInfoPage extends BaseActivity  implements ViewPager.OnPageChangeListener {

	/**
	 * Downloaded packages are looked up as APK_DIR + appInfo.appName + ".apk" by handleMessage,
	 * onResume, the app-added broadcast and the install branch of onClick.
	 */
	public final static String APK_DIR = FileStore.baseDir + "app/";
	
	/** 「所有攻略」主题帖在tab的index */
	public final static int TAB_WIKI = 0;

	/** 记录已加载过的tab，各位对应tab序号 */
	private int loadedTabs = 0;
	/**
	 * tabUrls, tabTitles, tabNames and tabViews are parallel arrays filled by setupTabs. Index 0
	 * is always the all-guides tab, and the later indexes follow the iteration order of the type
	 * map.
	 */
	private String[] tabUrls;
	private String[] tabTitles;
	private View[] tabViews;
	
	private int tabCount;
	private int selectedIndex;

	/**
	 * Null until the first MSG_APP_LOADED message is handled; the UPDATE_UI broadcast checks it
	 * before comparing ids.
	 */
	AppPojo appInfo;
	private int appId;
	/**
	 * True only when the server returned a positive id and a non-empty typeMap. It decides whether
	 * the banner, control and gift images are shown.
	 */
	private boolean hasTypeTabs;
	
	private TabSectionCallback trackTabView;
	private BrowserLayer wikiBrowser;
	private boolean tabsReady;
	/**
	 * Set by isAppInstalled on a package match; onClick launches installedPackage when
	 * appInstalled is true.
	 */
	private boolean appInstalled;
	private String installedPackage;
	boolean slideReady = true;
	
	/**
	 * Decides what the second header button does: open search when true, toggle the popup menu
	 * when false.
	 */
	boolean searchShown = true;
	private int forumId;

	private int status;
	private int pendingStatus;
	/**
	 * When true, the control button offers to install the local apk instead of downloading it.
	 */
	private boolean apkDownloaded;

	ViewFlipper contentFlipper;
	private ImageView bgImage;
	private ImageView bannerImage;
	private ImageView controlImage;
	private ImageView giftImage;
	
	private String[] tabNames;
	CustomViewPager viewPager;
	private TabViewAdapter tabAdapter;
	/**
	 * Last page reported by onPageSelected, starting at 0. The search and refresh popup entries
	 * use it.
	 */
	private int currentPage;
	private boolean invalidForum;
	private RelativeLayout loadingLayout;

	private boolean created;

	private TextView gameNameText;

	private PopupWindow popupWindow;
	private LeftRadioButton searchRadio;
	private LeftRadioButton freshRadio;
	private LeftRadioButton controlRadio;

	private JsCallback bridgeListener;
	private View popupView;
	/**
	 * Either 0 or 1, flipped by the control_radio popup entry, and each flip passes the new value
	 * to bridgeListener.
	 */
	private int sortMode = 0;
	private LoadingDialog loadingDialog; 
	private String forumName;
	/**
	 * Set only when the forum has type tabs. Posting a new topic needs it and shows a toast while
	 * it is null.
	 */
	private Map<String, Integer[]> cachedTypeMap;
	private Map<String, Integer[]> typeMap;
	
	// Broadcast that updates the download button
	public static final String ACTION_NAME = "com.velnebex.guidemaster.action.UPDATE_UI_ACTION";
	/**
	 * Both network outcomes arrive with what = MSG_WHAT; arg1 carries MSG_APP_LOADED or
	 * MSG_APP_FAILED.
	 */
	private final int MSG_APP_LOADED = 5;
	private final int MSG_APP_FAILED = 6;
	private final int MSG_WHAT = 0;
	
	/**
	 * Pages are prebuilt views, so the adapter only attaches and detaches them, and never creates
	 * them.
	 */
	protected class TabViewAdapter extends PagerAdapter {
        
        private View[] views;

        public TabViewAdapter(View[] _views) {
        	views = _views;
        }

    	@Override
    	public void destroyItem(ViewGroup container, int position, Object object) {
    		container.removeView(views[position]);
    	}
    	
    	@Override
    	public int getCount() {
    		return views.length;
    	}

    	@Override
    	public Object instantiateItem(ViewGroup container, int position) {
    		// The pager also instantiates neighbouring pages off screen. Only the current item
    		// triggers a network load here, and onPageSelected loads the others once they are
    		// shown.
    		if (viewPager.getCurrentItem() == position) {
    			loadTab(position);
    		}
    		container.addView(views[position]);
    		return views[position];
    	}

    	@Override
    	public boolean isViewFromObject(View view, Object object) {
    		return (view == object);
    	}
    }	
	
	public static void doNothing() {}

	/**
	 * Builds one URL per tab, starting with typeId=0 for all guides and then typeId = value[0] of
	 * each type entry. For example, forumId 7 with a single entry mapped to {3} gives
	 * ".../forumQuestion?forumId=7&typeId=0" and "...&typeId=3". It then wires the pager and the
	 * tab strip to each other.
	 */
	private void setupTabs(AppPojo appInfo) {
		List<String> tabUrlList = new ArrayList<String>();
		List<String> tabNameList = new ArrayList<String>();
		
		typeMap = appInfo.typeMap;
		Iterator<Map.Entry<String, Integer[]>> iter = typeMap.entrySet().iterator();  
	
		tabNameList.add(getString(R.string.popupwindow_question_allguide));
		tabUrlList.add(UriBuilder.getPageHost() + "/forumQuestion?forumId=" + forumId + "&typeId=0");
		while (iter.hasNext()) {
			Map.Entry<String, Integer[]> entry = iter.next();  
			tabNameList.add(entry.getKey());
			Integer[] tabId = entry.getValue();
			tabUrlList.add(UriBuilder.getPageHost() + "/forumQuestion?forumId=" + forumId + "&typeId=" + tabId[0]);
		}

		// Set before any tab can load, because loadTab passes it to BrowserLayer.loadUrl.
		tabsReady = true;
		tabUrls = tabUrlList.toArray(new String[tabUrlList.size()]);
		
    	tabNames = tabNameList.toArray(new String[tabNameList.size()]);
		tabViews = createBrowserViews(tabUrls.length);
		
		String[] _tabNames = tabNames;
		View[] _tabViews = tabViews;
		if (_tabNames.length != _tabViews.length) {
			CrashLogger.logError("tab count does not match viewpager child count");
			return;
		}
		
		tabTitles = _tabNames;
		tabCount = tabTitles.length;
		selectedIndex = 0;
		
		// The adapter is set only after tabUrls and tabViews exist, because instantiateItem may
		// call loadTab immediately.
		viewPager.setOnPageChangeListener(this);
		tabAdapter = new TabViewAdapter(_tabViews);
		viewPager.setAdapter(tabAdapter);
		// Tapping a tab moves the pager with a smooth scroll. The index check skips the call when
		// the pager already shows that page, and a negative index from an unknown child is
		// ignored.
		trackTabView.setTabs(tabTitles, new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                 View view = group.findViewById(checkedId);
                 int index = group.indexOfChild(view);
                 if (index >= 0 && viewPager.getCurrentItem() != index) {
                     viewPager.setCurrentItem(index, true);
                 }
            }
        });		
	}

	 /**
	  * Shows the popup below the second header button, or dismisses it if it is already open;
	  * every popup entry in onClick relies on this to close the menu.
	  */
	 private void togglePopup() {
	        if(popupWindow.isShowing()){
	            popupWindow.dismiss();
	        } else {
	            int x_offset = (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset);
	            int y_offset = (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset);
	            popupWindow.showAsDropDown(findViewById(R.id.second_mixed_btn), x_offset, y_offset);
	        }
	    }
	/**
	 * Compares each name in appInfo.pkgNameList against the installed third-party packages, which
	 * are fetched again for each name. The first match stores installedPackage, sets appInstalled
	 * and returns true. With no match it returns false without clearing appInstalled, so callers
	 * reset that flag themselves.
	 */
	private boolean isAppInstalled() {
	
		boolean ret = false;

		for (String pkg : appInfo.pkgNameList) {
			List<String> packages = AppPackages
					.getNewThirdPartyPackages(this);
			for (String pkgIterator : packages) {
				if (pkg.equals(pkgIterator)) {
					
					installedPackage = pkgIterator;
					
					appInstalled = true;
					return true;
				}
			}
		}
		return ret;
	}
	/**
	 * Each BrowserLayer starts with an empty URL; the real page is loaded later by loadTab.
	 */
	private View[] createBrowserViews(int count) {
		View[] _tabViews = new View[count];
		for (int i = 0; i < count; i++) {
			_tabViews[i] = new BrowserLayer(this, "", false);
		}
		return _tabViews;
	}



	/**
	 * 加载第tabIndex个tab；已加载过则只结束刷新状态
	 */
	protected final void loadTab(int tabIndex) {
		// Each tab owns one bit of loadedTabs. For tab 3 the flag is 8; with only tab 0 loaded
		// (loadedTabs 1), 1 & 8 is 0, so tab 3 loads and loadedTabs becomes 9.
		int flag = (int) Math.pow(2, tabIndex);

		if ((loadedTabs & flag) == 0) {
			BrowserLayer b = (BrowserLayer) tabViews[tabIndex];
			b.loadUrl(tabUrls[tabIndex], tabsReady);
			loadedTabs |= flag;
		} else {
			// A tab that is already loaded is not fetched again; only the pull-to-refresh
			// indicator is stopped.
			setRefreshingState(false);
		}
	}

	@Override
	protected final void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);

		String action = intent.getAction();

		if ("local.UPDATE_QUESTION_PAGE_ACTION".equals(action)) {
			String flagName = intent.getStringExtra("type");
			// The tab whose name equals the "type" extra is selected; if no name matches, index
			// stays 0 and the all-guides tab is shown.
			int index = 0;
			for(int i=0; i < tabNames.length; i++ ){
				if(tabNames[i].equals(flagName)){
					index = i;
					break;
				}
				
			}
			
			viewPager.setCurrentItem(index);
			// Called with a zero offset so the tab strip indicator snaps to the new index at once.
			onPageScrolled(index, 0, 0);
			((BrowserLayer) tabViews[TAB_WIKI]).refreshPage();
			((BrowserLayer) tabViews[index]).refreshPage();
			contentFlipper.setDisplayedChild(1);
			
			
		}
		if ("local.APP_ADD_ACTION".equals(action)) {

			// Rechecks after 3000 ms in the same order as onResume: installed means launch, a
			// valid apk file means install, and anything else means download. The null check skips
			// the work when the layout has not been loaded yet.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (controlImage != null) {
						if (isAppInstalled()) {
							controlImage
									.setImageResource(R.drawable.launch_button_selector);
							return;
						}
						File localFile = new File(APK_DIR + appInfo.appName
								+ ".apk");
						if (localFile.isFile()
								&& AppPackages
										.isValidApkFile(ForumInfoPage.this,
												localFile)) {
							controlImage
									.setImageResource(R.drawable.install_button_selector);
							apkDownloaded = true;
							appInstalled=false;
							return;
						}
						controlImage
								.setImageResource(R.drawable.download_button_selector);
						apkDownloaded = false;
						appInstalled=false;
					}
				}
			}, 3000);
		}

		// Reacts only when the broadcast id matches the loaded app. Flag 14 returns the button to
		// download, flag 11 switches it to install, and any other flag, including the default 0,
		// changes nothing.
		if (action.equals("com.velnebex.guidemaster.action.UPDATE_UI_ACTION")) {
			int i = intent.getIntExtra("flag", 0);
			int id = intent.getIntExtra("id", 0);
			if (appInfo != null && appInfo.id.intValue() == id) {
				switch (i) {
				case 14:
					// 刷新UI
					controlImage
							.setImageResource(R.drawable.download_button_selector);
					apkDownloaded = false;
					appInstalled=false;
					break;
				case 11:
					controlImage
							.setImageResource(R.drawable.install_button_selector);
					apkDownloaded = true;
					appInstalled=false;
					break;
				}
			}
		}
	}

	/**
	 * The stored callback receives the sort order (0 or 1) each time the control_radio entry is
	 * chosen.
	 */
	public final void addListener(JsCallback callback) {
		bridgeListener = callback;
	}
	
	@Override
	public final void showDownloadProgress(boolean canCancel) {
		
		// The dialog is created once and then reused, so canCancel only takes effect on the first
		// call.
		if(loadingDialog == null ){
			loadingDialog = new LoadingDialog(this, canCancel);
		}
		loadingDialog.show();
		
	}

	@Override
	public final void hideProgressDialog() {

		if(loadingDialog!=null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	public final void setCurrentStatus(int status) {
		this.status = status;
	}

	public final void requestAppInfo() {
		// Asks for the forum's basic data together with its tabs and types. It is also called
		// again by the pull-to-refresh listener installed after a failure.
		GetForumDetailInfoRequest request = new GetForumDetailInfoRequest();
		request.getRequestParam().setForumId(forumId);
		request.getRequestParam().setFillBasic(1);
		request.getRequestParam().setTabVisible(1);
		request.getRequestParam().setTypeVisible(1);
		// Both callbacks go through handler instead of touching views directly, so handleMessage
		// does all view work. arg1 tells success from failure.
		request.send(new Callback() {
			@Override
			public final void onSuccess(BasePojo object) {
				AppPojo appPojo = (AppPojo) object;
				Message msg = new Message();
				msg.what = MSG_WHAT;
				msg.obj = appPojo;
				msg.arg1 = MSG_APP_LOADED;
				handler.sendMessage(msg);
			}

			@Override
			public final void onError(Exception e) {
				Message msg = new Message();
				msg.what = MSG_WHAT;
				msg.obj = e;
				msg.arg1 = MSG_APP_FAILED;
				handler.sendMessage(msg);
				CrashLogger.logError("get app info server fail:" + e.getMessage());

			}
		});
	}

	public final void setPendingStatus(int status) {
		pendingStatus = status;

	}
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case MSG_WHAT:
			String viewType;
			switch (message.arg1) {
			case MSG_APP_LOADED:
				appInfo = (AppPojo) message.obj;

				appId = appInfo.id;
				forumName = appInfo.appName;
				// The page_type extra picks the header buttons: 1 adds the send-topic button as a
				// third button, and 0 shows back and search only. For any other value no layout is
				// inflated here, so the one from onCreate stays.
				if (appInfo.id > 0 && appInfo.typeMap.size() > 0) {
					cachedTypeMap =  appInfo.typeMap;
					Integer pageType = (Integer) getIntent().getSerializableExtra("page_type");
					// This local currentPage shadows the field; the field keeps its value.
					int currentPage = pageType == null ? 0 : pageType.intValue();
					
					if (currentPage == 1) {
						viewType= appInfo.appName;
						showPageWithView(viewType, getLayoutInflater().inflate(R.layout.main_game_section, null), new int[] {
								R.drawable.go_back_selector,R.drawable.top_header_search_selector,R.drawable.button_send_topic_selector });

					} else {
						pageType = (Integer) getIntent().getSerializableExtra("page_type");
						currentPage = pageType == null ? 0 : pageType.intValue();
						if (currentPage == 0) {
							viewType= appInfo.appName;
							showPageWithView(viewType, getLayoutInflater().inflate(R.layout.main_game_section, null), new int[] {
									R.drawable.go_back_selector,R.drawable.top_header_search_selector });
						}
					}

					hasTypeTabs = true;
				} else {
					viewType= appInfo.appName;
					showPageWithView(viewType, getLayoutInflater().inflate(R.layout.main_game_section, null), new int[] {
							R.drawable.go_back_selector,R.drawable.top_header_search_selector });
					hasTypeTabs = false;

				}

				// Views are looked up after showPageWithView, so they refer to the freshly
				// inflated layout.
				bgImage = (ImageView) findViewById(R.id.bg_image);
				bannerImage = (ImageView) findViewById(R.id.banner_image);
				controlImage = (ImageView) findViewById(R.id.control_image);
				giftImage = (ImageView) findViewById(R.id.gift_image);
				gameNameText = (TextView) findViewById(R.id.game_name_text);
				contentFlipper = (ViewFlipper) findViewById(R.id.content_flipper);
				trackTabView = (TabSectionCallback) findViewById(R.id.track_tab_view);
				viewPager = (CustomViewPager) findViewById(R.id.view_pager);
				wikiBrowser = (BrowserLayer) findViewById(R.id.wiki_browser);
				View border = findViewById(R.id.border);
				loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
				
				// Without type tabs the header images are hidden, the border's top margin is
				// removed and the flipper shows its second child.
				if(!hasTypeTabs){
					 bannerImage.setVisibility(View.GONE);

					 controlImage.setVisibility(View.GONE); 
					 
					 giftImage.setVisibility(View.GONE);
					 RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) border.getLayoutParams();
					 layoutParams.topMargin = 0;
					 border.setLayoutParams(layoutParams);
					 contentFlipper.setDisplayedChild(1);

				} else {

					 if (appInfo.giftCount > 0)
					 {	
					 giftImage.setVisibility(View.VISIBLE);
					 
					 }
					
					Integer pageType = (Integer) getIntent().getSerializableExtra("page_type");
					int currentPage = pageType == null ? 0 : pageType.intValue();
					// Without a page_type extra the flipper shows child 0.
					contentFlipper.setDisplayedChild(currentPage);

					wikiBrowser.reloadUri();

					
					if (isAppInstalled()) {
						controlImage.setImageResource(R.drawable.launch_button_selector);
					} else {
						// If the app is not installed, the button offers install when a valid apk
						// already sits in APK_DIR, and download otherwise.
						if (AppPackages.isValidApkFile(ForumInfoPage.this,new File(APK_DIR+appInfo.appName+".apk"))) {
							controlImage.setImageResource(R.drawable.install_button_selector);
							apkDownloaded = true;
						} else {
							controlImage.setImageResource(R.drawable.download_button_selector);
						}
					}
					Flip3DAnimation.Flip3DListener listener = new Flip3DAnimation.Flip3DListener() {
						
						@Override
						public void onFlip(float interpolatedTime) {
							if (slideReady && interpolatedTime > .5f) {
								if (contentFlipper.getDisplayedChild() == 0) {
									searchShown = false;
									slideReady = false;
								} else if (slideReady && interpolatedTime > .5f) {
									searchShown = true;
									slideReady = false;
								}
							}
							if (interpolatedTime == 1.0f) {
								slideReady = true;
								new Flip3DAnimation.Flip3DListener() {

									@Override
									public void onFlip(float interpolatedTime) {
										if (slideReady && interpolatedTime > .5f) {
											if (contentFlipper.getDisplayedChild() == 0) {
												searchShown = true;
												slideReady = false;
											} else {
												searchShown = false;
												slideReady = false;
											}
										}
									}
								};
								doNothing();
							}
						}
					};

					bannerImage.setOnClickListener(this);
					controlImage.setOnClickListener(this);
					giftImage.setOnClickListener(this);
				
				}
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bgImage
						.getLayoutParams();
				// The header image keeps a 720:225 ratio to the screen width; a 1080 px wide
				// screen gives (int) 337.5 = 337 px.
				params.height = (int) (DeviceUtil.getScreenWidth(this) * 225f / 720f);
				this.bgImage.setLayoutParams(params);

				// Runs in both branches; with an empty typeMap it produces only the all-guides
				// tab.
				setupTabs(this.appInfo);
				// Pull-to-refresh is attached to every tab view and to the wiki browser.
				View[] views1 = KeyboardUtil.concatArrays(tabViews, new View[][] { new View[] { this.wikiBrowser } });
				
				setPullRefreshViews(views1);

				gameNameText.setText(this.appInfo.appName);
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.display(this.appInfo.bgUrl, this.bgImage, getWindowManager().getDefaultDisplay().getWidth(), getResources().getDrawable(R.drawable.bg_game_guide_area_head));
				imageLoader.displayRotated(this.appInfo.iconUrl, this.bannerImage, (int) getResources().getDimension(R.dimen.my_game_icon_width), getResources().getDrawable(R.drawable.default_pic));
				
				break;
			case MSG_APP_FAILED:
				Exception e = (Exception) message.obj;
				CrashLogger.logError("get app detail server error:" + e.getMessage());
				// A StatusException's own message is shown as is. Other errors show either the
				// network-unavailable or the server-down text, depending on whether a network is
				// available.
				if (e instanceof StatusException) {
					Toast.makeText(this, e.getMessage(), 0).show();
				} else {
					if (!DeviceUtil.isNetworkAvailable()) {
						Toast.makeText(this,getText(R.string.state_network_unavailable), 0).show();
					} else {
						Toast.makeText(this,getText(R.string.state_server_is_down), 0).show();

					}
				}
				// Pulling the wiki browser after a failure repeats the whole request.
				setPullRefreshListener(new PullRefreshListener() {
					@Override
					public final void onRefreshStarted(View view) {
						requestAppInfo();
					}
				}, new View[] { this.findViewById(R.id.wiki_browser) });
				break;
			}
			hideProgressDialog();
		}
		return false;
	}	
	
	
	@Override
	public void onClick(View v) {
		int mGameProgress;
		switch (v.getId()) {
		case R.id.control_image://start
			// The control image acts on the state set by isAppInstalled and apkDownloaded: launch
			// first, then install, then download.
			if(appInstalled){
				MobclickAgent.onEvent(this, "section_on", String.valueOf(this.forumId));
				Intent intent = this.getPackageManager().getLaunchIntentForPackage(installedPackage);
				startActivity(intent);
				} else if (apkDownloaded) {
					// Hands the local apk file to the system installer with the package-archive
					// MIME type.
					Uri uri = Uri.fromFile(new File(APK_DIR + appInfo.appName+ ".apk"));
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
					startActivity(installIntent);

				} else { //download
					MobclickAgent.onEvent(this, "section_down", String.valueOf(this.forumId));
					mGameProgress = DownloadService.getStatus(appInfo.id);
				
					// 已有下载任务且状态不是24时只提示正在下载，否则弹出下载确认框
					if (! DownloadService.hasDownload(appInfo.id) || DownloadService.getStatus(appInfo.id) == 24) {
						final ConfirmDialog confirmDialog = new ConfirmDialog(this);
						confirmDialog.setCentered(false);
						confirmDialog.setTitleText(appInfo.appName);
	
						// 算出size并格式化为两位小数字符串
						float size_m = (float) appInfo.fileSize / 1024 / 1024;
						// For example, a fileSize of 3670016 bytes divided by 1024 twice is 3.5,
						// formatted as "3.50" and shown as "3.50M".
						DecimalFormat decimalFormat = new DecimalFormat("#0.00");
						String decString = decimalFormat.format(size_m);
						confirmDialog.setContentText(getText(R.string.download_version) + "V" + appInfo.versionName + "\n" + getText(R.string.download_size)
								+ decString + "M");
						confirmDialog.setConfirmListener(new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// The download starts only when the user confirms the dialog.
								DownloadService.startDownload(ForumInfoPage.this, 
										appInfo.id, appInfo.appName,
										appInfo.downUrl, appInfo.iconUrl);
							}
						});
						confirmDialog.setCancelText(getString(R.string.control_cancel));
						confirmDialog.show();
					} else {
						Toast.makeText(this, getText(R.string.game_downloading), Toast.LENGTH_SHORT).show();
					}
				}
			break;
			case R.id.first_mixed_btn:
				this.finish();
				break;
			case R.id.second_mixed_btn:
				if (searchShown)
				{
					MobclickAgent.onEvent(this, "section_search");
					// Passes currentPage + 1, so the all-guides tab at index 0 is sent as 1.
					PageNavigator.openSearch(this, currentPage + 1, appId);
				} else {
					togglePopup();	
				}
				break;
			case R.id.third_mixed_btn:
				// Posting requires a login and a loaded type map. The map goes to PostNewTopicPage
				// wrapped in a TypeMapHolder inside a Bundle, stored under the same key as the
				// bundle extra.
				if (!PageNavigator.showLoginDialogIfNeeded(this)) {
					if (cachedTypeMap == null) {
						Toast.makeText(this, "\u8bf7\u5237\u65b0\u6570\u636e", 0).show();
						break;
					}
					Intent intent = new Intent(this, PostNewTopicPage.class);
					intent.putExtra("forum_id", Integer.valueOf(appId));
					intent.putExtra("froum_name", this.forumName);
					HeaderBrowserLayer.TypeMapHolder typeMapHolder = new HeaderBrowserLayer.TypeMapHolder();
					typeMapHolder.setMap(cachedTypeMap);
					Bundle bundle = new Bundle();
					bundle.putSerializable("froum_map", typeMapHolder);
					intent.putExtra("froum_map", bundle);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
				break;
			case R.id.control_btn:
				// Re-arms slideReady before the flip listener is built.
				slideReady = true;
				Flip3DAnimation.Flip3DListener listener = new Flip3DAnimation.Flip3DListener() {
					
					@Override
					public void onFlip(float interpolatedTime) {
						if (slideReady) {
						if (interpolatedTime > .5f) {
							if (searchShown) {
								setImageButtons(new int[] {
										R.drawable.go_back_selector,
										R.drawable.button_function_selector,
										R.drawable.button_send_topic_selector });
								searchShown = false;
								contentFlipper.setDisplayedChild(1);
							} else {
								setImageButtons(new int[] {
										R.drawable.go_back_selector,
										R.drawable.top_header_search_selector,
										R.drawable.button_send_topic_selector });
								searchShown = true;
								contentFlipper.setDisplayedChild(0);
							}
							slideReady = false;
							loadingLayout.setVisibility(View.VISIBLE);
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									loadingLayout.setVisibility(View.GONE);
								}

							}, 500);
						}
						}
					}
				};
				break;
			case R.id.banner_image:
				MobclickAgent.onEvent(this, "guide_icon");

				PageNavigator.openAppDetail(this, appInfo);
				break;
			case R.id.gift_image:
				MobclickAgent.onEvent(this, "section_gift");

				PageNavigator.openGameGift(this, appId);
				break;
			
			// Each popup entry performs its action and then calls togglePopup, which closes the
			// open popup.
			case R.id.search_radio:
				MobclickAgent.onEvent(this, "section_search");
				PageNavigator.openSearch(this, currentPage + 1, appId);
				togglePopup();	
				break;
			case R.id.fresh_radio:
				MobclickAgent.onEvent(this, "section_refresh");
				((BrowserLayer) tabViews[currentPage]).refreshPage();
				togglePopup();	
				break;
				
			case R.id.control_radio:
				togglePopup();	
				// From sortMode 1 it calls callback(0) and switches the label to newest posts. The
				// return is needed because without it the next check would see sortMode 0 and flip
				// the order straight back.
				if(sortMode ==1 && bridgeListener != null)
				{
					MobclickAgent.onEvent(this, "section_hot");

					bridgeListener.callback(0);
					controlRadio.textDrawable = getResources().getDrawable(R.drawable.newest_post_icon_selector);
					controlRadio.setText(GuideMasterApp.getInstance().getResources().getString(R.string.popupwindow_newest_post));
					sortMode = 0;
					return;

				}
				if(sortMode == 0 && bridgeListener != null)
				{
					MobclickAgent.onEvent(this, "section_new");
					bridgeListener.callback(1);
					controlRadio.textDrawable = getResources().getDrawable(R.drawable.hot_post_icon_selector);
					controlRadio.setText(GuideMasterApp.getInstance().getResources().getString(R.string.popupwindow_hot_post));
					sortMode = 1;
				}
				
				break;
			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// trackTabView is null until the forum data has loaded, so the relayout is skipped before
		// then.
		if (trackTabView != null) {
			((TrackHorTabView) trackTabView).refreshLayout();
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		if (this.appId == -1) {
			invalidForum = true;
		}
		
		Integer forumId = (Integer) getIntent().getSerializableExtra("forumId");
		this.forumId = forumId==null?0:forumId.intValue();

		showPageWithLayoutId("", R.layout.main_game_section, new int[] { R.drawable.go_back_selector,R.drawable.top_header_search_selector });
		
		popupView = this.getLayoutInflater().inflate(R.layout.popupwindow_post, null, true);
		searchRadio = (LeftRadioButton) popupView.findViewById(R.id.search_radio);
		freshRadio = (LeftRadioButton) popupView.findViewById(R.id.fresh_radio);
		controlRadio =(LeftRadioButton) popupView.findViewById(R.id.control_radio);
		searchRadio.setOnClickListener(this);
		freshRadio.setOnClickListener(this);
		controlRadio.setOnClickListener(this);
        popupWindow = new PopupWindow(popupView, (int)getResources().getDimension(R.dimen.popup_question_width),
        		ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that the outside-touchable popup can be dismissed by
        // touching outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupAnimationRight);
        if(loadingDialog == null){
        loadingDialog = new LoadingDialog(this,false);
        }
        loadingDialog.show();
        created = true;
        this.requestAppInfo();
     
        registerUiReceiver("local.UPDATE_QUESTION_PAGE_ACTION");
		registerUiReceiver("local.APP_ADD_ACTION");
		registerUiReceiver(ForumInfoPage.ACTION_NAME);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		MobclickAgent.onEvent(this, "section_topiccate");
		if (trackTabView != null) {
			trackTabView.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		MobclickAgent.onEvent(this, "section_topiccate");
		if (trackTabView != null) {
			trackTabView.onPageSelected(position);
		}
		// Loads the newly selected tab on its first visit and records it as currentPage for the
		// popup actions.
		this.loadTab(position);
		this.currentPage = position;
	}
	@Override
	protected void onResume() {
		super.onResume();
		    if (controlImage != null) {
				if (isAppInstalled()) {
					controlImage
							.setImageResource(R.drawable.launch_button_selector);
					appInstalled=true;
					return;
				}
				File localFile = new File(APK_DIR + appInfo.appName
						+ ".apk");
				if (localFile.isFile()
						&& AppPackages.isValidApkFile(ForumInfoPage.this,
								localFile)) {
					controlImage
							.setImageResource(R.drawable.install_button_selector);
					apkDownloaded = true;
					appInstalled=false;
					return;
				} else {
					controlImage.setImageResource(R.drawable.download_button_selector);
					apkDownloaded=false;
					appInstalled =false;
				}
			}
	}
}
