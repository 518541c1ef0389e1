/*
 * Hosts the main tabbed screen: a view flipper holds the guide, forum, topic, notice and discover
 * sections, and a radio-group bar at the bottom switches between them. switchTab is the single
 * path for changing tabs. It records which tabs have been shown, sets the header buttons, moves
 * the flipper and the bar, and updates the news badge. Local broadcasts handled in handleBroadcast
 * re-run switchTab or refresh sections when login, network or message state changes. onCreate may
 * trigger a throttled upgrade check. It wires a shared scroll listener that hides the bottom bar,
 * and a timer task later posts message 10 to bring the bar back.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.dao.AccountDao;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UpgradePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.UpgradePkgRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.page.section.DiscoverSection;
import com.velnebex.guidemaster.page.section.ForumSection;
import com.velnebex.guidemaster.page.section.GuideSection;
import com.velnebex.guidemaster.page.section.MessageSection;
import com.velnebex.guidemaster.page.section.MyNoticeSection;
import com.velnebex.guidemaster.page.section.TopicSection;
import com.velnebex.guidemaster.ui.widget.ModViewFlipper;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class IndexPage extends BaseActivity {
    private GuideMasterApp app;
    private FrameLayout contentFrame;
    private ModViewFlipper contentFlipper;
    private DiscoverSection discoverSection;
    private ForumSection forumSection;
    private GuideSection guideSection;
    private LayoutInflater inflater;
    /** 上次按返回键的时间 */
    private long lastBackPressTime;
    /** 间隔2分钟 */
    private final int refreshInterval = 2 * 60 * 1000;
    private ProgressBar loadingBar;
    private MyNoticeSection noticeSection;
    /** 标记已加载页面 **/
    private int tabFlags;
    RadioGroup tabGroup;
    /**
     * Index of the displayed flipper child, 0 to 5; 5 is the news child shown when the user is not
     * logged in, while the bar still highlights the news button.
     */
    private int currentTab;
    /**
     * Last cached total unread count; in handleBroadcast, a nonzero value makes a message-change
     * broadcast refresh the header buttons.
     */
    private int unreadCount;
    private TopicSection topicSection;
    
    /**
     * Single timer that runs every hideTask, so successive scrolls queue their tasks on one
     * background thread.
     */
    Timer timer;
    int scrollY;
    /**
     * Only the most recent pending show-bar task is kept here, so each new qualifying scroll can
     * cancel the previous one.
     */
    TimerTask hideTask;
    private Animation slideInAnimation;

    /**
     * 更新操作条按钮
     */
    private void updateTopButtons() {
        // Logged-in users get the add-topic button only on child 2, the topic list; every other
        // child gets the home button.
        if (app.isLoggedIn()) {
            if (contentFlipper.getDisplayedChild() != 2) {
                setImageButtons(R.drawable.fade_btn_bg_draw,
                        R.drawable.header_home_icon_selector);
            } else {
                setImageButtons(R.drawable.fade_btn_bg_draw,
                        R.drawable.header_home_icon_selector,
                        R.drawable.header_add_topic_icon_selector);
            }
        } else {
            // Logged-out layout: child 3 shows only the first button, child 2 adds home and
            // add-topic, and child 5 falls into this branch but matches neither inner case, so its
            // buttons are left as they are.
            if ((contentFlipper.getDisplayedChild() == 3)
                    || (contentFlipper.getDisplayedChild() == 5)
                    || (contentFlipper.getDisplayedChild() == 2)) {
                if (contentFlipper.getDisplayedChild() == 3) {
                    setImageButtons(R.drawable.fade_btn_bg_draw);
                } else if (contentFlipper.getDisplayedChild() == 2) {
                    setImageButtons(R.drawable.fade_btn_bg_draw,
                            R.drawable.header_home_icon_selector,
                            R.drawable.header_add_topic_icon_selector);
                }
            } else {
                setImageButtons(R.drawable.fade_btn_bg_draw,
                        R.drawable.header_home_icon_selector);
            }

        }
    }

    /**
     * 选项卡切换
     * 
     * @param tab 目标选项卡
     */
    private void switchTab(int tab) {
        // Each tab owns one bit of tabFlags, for example tab 2 gives 2^2 = 4. The bit comes from
        // the requested tab, before tab 3 may be remapped to 5 below.
        int tabFlag = (int) Math.pow(2D, tab);
        // True only the first time this tab index is requested; later calls take the else branch.
        boolean tabFirstShow = (tabFlags & tabFlag) == 0;
        if (tabFirstShow) {
            // 首次显示该页面
            tabFlags = tabFlags | tabFlag;

        } else {
            // Revisiting an already-shown tab stops any pull-to-refresh spinner left over from the
            // previous tab.
            if (this.isPullRefreshActive()) {
                this.setRefreshingState(false);
            }
        }

        switch (tab) {
        case 0:
            // 推荐工具
            MobclickAgent.onEvent(this, "nav_guide");
            if (tabFirstShow) {
                guideSection.pauseWebView();
            }
            break;
        case 1:
            // 下载列表
            MobclickAgent.onEvent(this, "nav_forum");
            if (tabFirstShow) {
                forumSection.pauseWebView();
            }

            break;
        case 2:
            // 话题
        	 MobclickAgent.onEvent(this, "nav_topic");
        	 if (tabFirstShow) {
        		 topicSection.refreshRecommend();
             }

            setImageButtons(R.drawable.fade_btn_bg_draw,
                    R.drawable.header_home_icon_selector,
                    R.drawable.header_add_topic_icon_selector);
            break;
        case 3:
            // 我的新消息
            MobclickAgent.onEvent(this, "nav_myzone");

            if (app.isLoggedIn()) {
                setImageButtons(R.drawable.fade_btn_bg_draw,
                        R.drawable.header_home_icon_selector);
            } else {
                setImageButtons(R.drawable.fade_btn_bg_draw);
                // A logged-out user asking for the news tab is sent to flipper child 5 instead,
                // and from here on the rest of this method works on 5.
                tab = 5;
            }
            break;
        case 4:
            // 发现
            MobclickAgent.onEvent(this, "nav_discover");
            break;
        }

        // 其余页面使用默认的操作条按钮
        if ((tab != 3) && (tab != 5) && (tab != 2)) {
            // Tabs 2, 3 and 5 have already set their own buttons in the switch above, so this
            // default only applies to tabs 0, 1 and 4.
            setImageButtons(R.drawable.fade_btn_bg_draw,
                    R.drawable.header_home_icon_selector);
        }

        // 切换主面板
        contentFlipper.setDisplayedChild(tab);

        // update the menu as well
        if (tab != 5) {
            // Flipper index and radio-button index match for tabs 0 to 4; child 5 has no button of
            // its own, so the news button is checked for it.
            tabGroup.check(tabGroup.getChildAt(tab).getId());
        } else {
            tabGroup.check(findViewById(R.id.news_tab).getId());
        }

        // Leaving the news tab asks listeners to recount unread messages; the broadcast also comes
        // back to this page and refreshes unreadCount.
        if (tab != 3) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("local.UPDATE_NEW_MSG_COUNT_ACTION"));
        }
        if (tab != 3) {
            if (app.isLoggedIn() && app.getTotalUnreadCount() > 0) {
                ((ScaleRadioButton) findViewById(R.id.news_tab))
                        .setRedDotStyle(1);
            } else {
                ((ScaleRadioButton) findViewById(R.id.news_tab))
                        .setRedDotStyle(0);
            }
        } else {
            ((ScaleRadioButton) findViewById(R.id.news_tab))
                    .setRedDotStyle(0);
        }
        // Stored after the possible 3-to-5 remap, so currentTab reflects the flipper child
        // actually shown.
        currentTab = tab;
    }

    /**
     * 广播处理程序
     */
    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        String action = intent.getAction();

        // 我的新消息状态改变
        if ("local.MYNEWS_CHANGE_ACTION".equals(action)) {
            // The header is refreshed only while a news child is visible or unread messages are
            // already known; otherwise the new count is just cached for later.
            if ((currentTab == 5) || (currentTab == 3)
                    || (unreadCount != 0)) {
                updateTopButtons();
            } else {
                unreadCount = app.getTotalUnreadCount();
            }
        }
          // 消息数量发生变化
        if ("local.UPDATE_NEW_MSG_COUNT_ACTION".equals(action)) {
            // Keeps the cached count in step with the app each time a recount is broadcast,
            // including the one switchTab sends.
            unreadCount = app.getTotalUnreadCount();
        }
        
 
        // 用户状态变更
        if ("local.USER_STATE_CHANGE_ACTION".equals(action)) {
            // 恢复刷新
            enableRefresh();

            // After a login or account switch, the current tab is re-entered so its header buttons
            // match the new state; after a logout, the page falls back to the topic tab.
            if(app.isLoggedIn()){
     
            // Child 5 is the logged-out news placeholder; once logged in, the real news child 3
            // replaces it.
            if (currentTab == 5) {
                // 登录后切换到我的消息
                switchTab(3);
            } else {
                switchTab(currentTab);
            }
            }else{
                // 未登录切换至话题
                switchTab(2);
                
            }

            // On a fresh login, the notice section is reset to its first sub-tab and its
            // loaded-tab record is cleared, so each sub-tab reloads for the new user.
            if (app.isLoggedIn()) {
                showDownloadProgress(false);
                noticeSection.setNoticeSection(0);
                noticeSection.resetLoadedTabs();
            }

        }
        
        "local.FLOWER_COUNT_CHANGE_ACTION".equals(action);

        // 网络连接状态改变
        if ("local.CONNECT_CHANGE_ACTION".equals(action)) {
        	// Each section is null-checked before it is reloaded after the connection change.
        	if (guideSection != null) {
				guideSection.resumeWebView();
			}
        	if (forumSection != null) {
				forumSection.resumeWebView();
			}
        	if (topicSection != null) {
				topicSection.initViews();
			}

        }
        
        if ("local.UPDATE_TOPIC_LIST_ACTION".equals(action) && topicSection != null) {
			topicSection.initViews();
		}

        // The same action is handled a second time here: sub-tab badges are always updated, and a
        // conversation is added only when the broadcast carries a "uid" extra.
        if ("local.MYNEWS_CHANGE_ACTION".equals(action)) {
            noticeSection.updateTabBadges();
            // The "isGroup" extra defaults to false, so a broadcast carrying only a uid adds a
            // one-to-one conversation.
            String buddy =  intent.getStringExtra("uid");
            if(buddy!=null){
                noticeSection.getMessageSection().addConversation(buddy, intent.getBooleanExtra("isGroup", false));
            }
            
        }
       
        // Conversation sync finished: the message list is reloaded and the progress dialog opened
        // elsewhere is closed.
        if ("local.CONVERSETION_COMPLETE_ACTION".equals(action)) {
            noticeSection.refreshMessages();    
            this.hideProgressDialog();
        }
        // On sync failure the list is still reloaded from what is available, the dialog is closed
        // and a short toast is shown.
        if ("local.CONVERSETION_ERROR_ACTION".equals(action)) {
            noticeSection.refreshMessages();  
            this.hideProgressDialog();
            Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.notice_msg_sync_fail), Toast.LENGTH_SHORT).show();
          
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        // Message 10 is posted by hideTask from the timer thread; handling it here lets the bottom
        // bar slide back in on the UI thread.
        case 10:
            tabGroup.startAnimation(slideInAnimation);
            tabGroup.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.second_mixed_btn:
            // The analytics label depends on which child is visible; children 2, 3 and 5 send no
            // event, but the navigation below still runs.
            switch (contentFlipper.getDisplayedChild()) {
            case 0:
                MobclickAgent.onEvent(this, "headline_message", "hot");
                break;
            case 1:
                MobclickAgent.onEvent(this, "headline_message", "down");
                break;
            case 4:
                MobclickAgent.onEvent(this, "headline_message", "discover");
                break;
            }
            // 跳转到我的社区页面
            if (app.isLoggedIn()) {
                Intent myZoneIntent = new Intent(IndexPage.this,
                        MyZonePage.class);
                myZoneIntent.addFlags(65536);
                startActivity(myZoneIntent);
            } else {
                // 跳转到登录页面
                PageNavigator.openLogin(IndexPage.this,false);
            }
            break;
        case R.id.third_mixed_btn:
            // 跳转到发表话题页面
            if (contentFlipper.getDisplayedChild() == 2) {
                // Opening the add-topic page needs a logged-in user; when the call returns true
                // the user has not logged in yet and nothing else happens.
                if (!PageNavigator.showLoginDialogIfNeeded(this)) {
                    Intent addTopicIntent = new Intent(IndexPage.this,
                            AddTopicPage.class);
                    addTopicIntent.addFlags(65536);
                    startActivity(addTopicIntent);
                }

            }
            break;
        case R.id.recommend_tab:
            switchTab(0);
            break;
        case R.id.download_tab:
        	
            switchTab(1);
            break;
        case R.id.topic_tab:
            switchTab(2);
            break;
        case R.id.news_tab:
            // Notice data is refreshed before switching, and only for logged-in users; a
            // logged-out user is sent to child 5 by switchTab.
            if (app.isLoggedIn()) {
                noticeSection.refresh();
            }
            
            switchTab(3);
            break;
        case R.id.discover_tab:

            switchTab(4);
            break;
        case R.id.no_data_text:
            PageNavigator.openAppList(this,2);
            break;

        default:
            break;
        }
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if (topicSection != null) {
			topicSection.refreshTabView();
		}
	}

	@Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        app = GuideMasterApp.getInstance();
        final SharedPreferences prefs = app.getPrefs();
        // A default of 0 means a first launch is always older than the interval, so the upgrade
        // check runs.
        long lastTime = prefs.getLong("pref_last_update_time", 0L);
        int hours = this.getResources().getInteger(R.integer.check_upgrade_interval);
        // The hour count from the resource is turned into milliseconds with int arithmetic, for
        // example 24 hours gives 86,400,000. The product must stay within int range, which holds
        // up to 596 hours.
        long targetTime = hours * 60 * 60 * 1000;

        if ((System.currentTimeMillis() - lastTime) > targetTime ) {
            // 进入首页时获取一次新版本状态
            new UpgradePkgRequest().send(new Callback() {

                // The last check time is saved only for a non-forced new version. With a forced
                // upgrade the check runs again each time this page is created, and when no new
                // version exists nothing is saved or broadcast.
                @Override
                public void onSuccess(BasePojo data) {
                    UpgradePojo request = (UpgradePojo) data;
                    Intent intent = new Intent("local.UPGRADE_APP_ACTION");
                    intent.putExtra("upgradePojo", request);
                    if(request.existNew==1){
                        if(request.isForce==0){
                            prefs.edit().putLong("pref_last_update_time", System.currentTimeMillis()).commit();
                        }
                        LocalBroadcastManager.getInstance(IndexPage.this).sendBroadcast(intent);
                    }
                }


                @Override
                public void onError(Exception e) {
                    CrashLogger.logError("upgrade package server error:" + e.getMessage());
                }
            });
        }

        // This flag is set true on create and cleared again in onDestroy, so it reflects whether
        // this page is alive.
        GuideMasterApp.getInstance().setEmConnected(true);

        // The layout must be inflated here, before any findViewById call below.
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.app_name), R.layout.main_index, new int[0]);
        AccountDao dao = app.getDbManager().getAccountDao();
        // With no session in memory, the account last stored in the database is restored as the
        // current user.
        if (!app.isLoggedIn()) {
            UserPojo lastUser = dao.getCurrentUser();
            app.setCurrentUser(lastUser);
        }
        app.syncFollowUsers(null);
        app.syncFollowGroups(null);

        contentFlipper = (ModViewFlipper) findViewById(R.id.content_flipper);
        noticeSection = (MyNoticeSection) findViewById(R.id.my_notice_section);
        discoverSection = (DiscoverSection) findViewById(R.id.discover_section);
        
        topicSection = (TopicSection) findViewById(R.id.topic_section);

        guideSection = (GuideSection) findViewById(R.id.guide_section);
        forumSection = (ForumSection) findViewById(R.id.forum_section);

        tabGroup = (RadioGroup) findViewById(R.id.rg_main_btns);
        findViewById(R.id.recommend_tab).setOnClickListener(this);
        findViewById(R.id.topic_tab).setOnClickListener(this);
        findViewById(R.id.discover_tab).setOnClickListener(this);
        findViewById(R.id.news_tab).setOnClickListener(this);
        findViewById(R.id.download_tab).setOnClickListener(this);
        
        

        inflater = LayoutInflater.from(this);

      

        loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        app.getPrefs().edit().putBoolean("pref_is_first_in", false).commit();

        // 切换到话题页签
        switchTab(2);
        
        // The timer and both animations must exist before the scroll listener is attached, because
        // the listener uses them.
        timer = new Timer();
        //设置底部导航隐藏和显示动画
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_in);
        final Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_out);
        // 向下滚动时隐藏底部导航，1秒后再显示
        ScrollCallback cb = new ScrollCallback() {
			
			@Override
			public void onScrollChanged(int y, int oldY) {
				// Only downward scrolls of more than 10 pixels between callbacks count, so small
				// jitter or upward scrolling never hides the bar.
				if (y > oldY) {
					if (y - oldY > 10) {					
						if (tabGroup.getVisibility() == View.VISIBLE) {
							tabGroup.startAnimation(slideOutAnimation);
	                    	tabGroup.setVisibility(View.GONE);
						}
						// Each qualifying scroll cancels any pending task and starts a new 1000 ms
						// delay. For example, scrolls at 0 ms and 600 ms bring the bar back at
						// about 1600 ms.
						scrollY = y;
						if (hideTask != null) {
							hideTask.cancel();
						}
						hideTask = new TimerTask() {
	                        	
	                        @Override
	                        public void run() {
	                            Message message = new Message();
	                            message.what = 10;
	                            handler.sendMessage(message);
	                        }
	                    };
	                    timer.schedule(hideTask, 1000);
					}               
            }
			}
		};
        
        // Every flipper child is cast to VerticalScrollSource, so each section placed in the
        // flipper must implement it or onCreate throws ClassCastException.
        for(int i = 0; i < contentFlipper.getChildCount(); ++i){
        	VerticalScrollSource source = (VerticalScrollSource) contentFlipper.getChildAt(i);
        	source.setOnVerticalScrolledListener(cb);
        }

        // Pull-to-refresh covers the topic section's browser layers, the forum and guide content
        // views, and the notice section's tab views.
        View[] browserLayers = new View[] { forumSection.getContentView(), guideSection.getContentView() };
        setPullRefreshViews(KeyboardUtil.concatArrays(topicSection.getBrowserLayers(), browserLayers,
                noticeSection
                        .getTabViews()));

        // Receivers are registered only after all sections are bound, so handleBroadcast can use
        // noticeSection without checking for null.
        registerUiReceiver("local.GAMEPKG_SYNC_END_ACTION"); // 游戏同步结束
        registerUiReceiver("local.CLEAN_GUIDE_ACTION"); // 清除攻略状态变更
        registerUiReceiver("com.velnebex.guidemaster.action.UPDATE_UI_ACTION"); // 更新界面
        registerUiReceiver("local.USER_STATE_CHANGE_ACTION"); // 用户登录或登出或切换
        registerUiReceiver("local.INIT_COMPLETE_ACTION"); // 程序初始化完毕
        registerUiReceiver("local.CONNECT_CHANGE_ACTION"); // 网络链接状态变更
        registerUiReceiver("local.MYNEWS_CHANGE_ACTION"); // 消息状态变更
        registerUiReceiver("local.FLOWER_COUNT_CHANGE_ACTION"); // 收花消息变更
        registerUiReceiver("local.UPDATE_TOPIC_LIST_ACTION");//话题列表更新
        registerUiReceiver("local.UPDATE_NEW_MSG_COUNT_ACTION");//消息数量更新
        registerUiReceiver("local.MYNEWS_CHANGE_ACTION");//消息更新
        registerUiReceiver("local.CONVERSETION_COMPLETE_ACTION");//消息同步成功
        registerUiReceiver("local.CONVERSETION_ERROR_ACTION");//消息同步失败
        
        // The 85 dp touch offset is converted to pixels for the current screen density before it
        // is passed on.
        int touchOffset = DisplayUtil.dpToPx(this, 85);
        setTouchOffset(touchOffset);
    }

	@Override
	protected void onDestroy() {
        super.onDestroy();
        GuideMasterApp.getInstance().setEmConnected(false);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back exits only when pressed twice within 2000 ms. Since lastBackPressTime starts at 0,
        // the first press always shows the toast, and a press at 1500 ms after it exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long time = System.currentTimeMillis();
            if (time - lastBackPressTime <= 2000) {

                // Before finishing, the directory named by FileStore.dirSuffix next to the app's
                // files directory is deleted.
                FileStore.deleteFileAt(getFilesDir().getParent()
                        + File.separator + FileStore.dirSuffix);
                finish();
            } else {
                Toast.makeText(this, getText(R.string.state_press_once_to_quit),
                        Toast.LENGTH_SHORT).show();
            }
            // Updated on every back press, so the next press is timed from this one.
            lastBackPressTime = time;

            return true;

        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
	protected void onNewIntent(Intent intent){
		// The new intent replaces the stored one so that onResume reads its "index_tab_idx" and
		// "select_type" extras.
		super.setIntent(intent);	
	}
    /**
     * 根据启动参数切换选项卡，或在返回消息页时刷新消息
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateTopButtons();
        // A missing extra becomes -1, meaning no requested tab.
        int tabIndex = (Integer) (getIntent().getSerializableExtra("index_tab_idx") == null ? -1
                : getIntent().getSerializableExtra("index_tab_idx"));

        if (tabIndex != -1) {
            switchTab(tabIndex);
            // The extra is reset to -1 so the requested tab is applied only once and later resumes
            // keep the user's own tab.
            getIntent().putExtra("index_tab_idx", -1);
            if(tabIndex==3){
                // "select_type" defaults to 1; only values other than -1 and 1 change the notice
                // sub-tab.
                int index = (Integer)(getIntent().getSerializableExtra("select_type")==null? 1:getIntent().getSerializableExtra("select_type"));
                if(index != -1 && 1 != index){
                    noticeSection.setNoticeSection(index);
                }
            }
        } else if (app.isLoggedIn() && currentTab == 3) {
            // When returning from a chat to notice sub-tab 0, the list is refreshed once and the
            // static flag is cleared so it is not refreshed again.
            if(noticeSection.getCurrentTab()==0 && MessageSection.returnedFromChat){
                noticeSection.refresh();
                MessageSection.returnedFromChat=false;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
