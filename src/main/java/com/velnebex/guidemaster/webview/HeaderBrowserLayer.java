/*
 * Builds a game section screen as a list whose header rows are a tab strip and a pager of web
 * pages, together with app info controls for the game. createTabViews inflates the pages and
 * setUrls supplies their addresses. A page loads its url only the first time it becomes current,
 * with one bit per tab kept in loadedTabMask. setAppPojo fills in the app info, rebuilds the tabs
 * from the question type map and shows or hides the header controls. Touch interception and
 * onTouchEvent share the last touch point, the drag anchor and several flags to decide whether a
 * vertical drag scrolls the list, pulls to refresh or scrolls the current web view.
 */
package com.velnebex.guidemaster.webview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.image.ImageCallback;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.TabSectionCallback;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.widget.CustomGridView;
import com.velnebex.guidemaster.ui.widget.CustomViewPager;
import com.velnebex.guidemaster.ui.widget.TrackHorTabView;
import com.velnebex.guidemaster.util.AppPackages;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * the header of a game guide area with its tab pages
 */
public class HeaderBrowserLayer extends XListView implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Stores only the context and the app instance. setAppPojo uses the pager and the strip that
     * initTabs creates, so initTabs has to be called first.
     */
    public HeaderBrowserLayer(Context context) {
        super(context);
        this.context = context;
        app = GuideMasterApp.getInstance();
    }

    /**
     * Builds the tab strip (guides, questions) and the pager of their web pages as rows of this
     * list. A page loads its url from setUrls when it is first shown.
     */
    public void initTabs() {
        TrackHorTabView strip = new TrackHorTabView(context);
        // The strip also serves as the page listener, so pager scrolls and selections move its
        // indicator.
        pageListener = strip;
        viewPager = new CustomViewPager(context);
        // the pager takes a screen's height below the strip
        viewPager.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDisplayMetrics().heightPixels));
        viewPager.setOnPageChangeListener(this);
        String[] names = new String[] { context.getString(R.string.index_tab_name_guide),
                context.getString(R.string.popupwindow_question_question) };
        // Creates one page per name. currentWebView starts as the first page's web view, found by
        // the tag that createTabViews sets.
        tabAdapter = new TabViewAdapter(createTabViews(names.length));
        viewPager.setAdapter(tabAdapter);
        currentWebView = (BaseWebView) tabAdapter.getViews()[0].findViewWithTag("inner_browser_tag");
        strip.setTabs(names, new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The index of the checked radio button among the strip's children is the pager
                // position.
                selectTab(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        // The strip is added before the pager so that it sits above the pages.
        addHeaderView(strip);
        addHeaderView(viewPager);
        // no rows of its own: the list only scrolls the strip and the pager
        setAdapter(new ArrayAdapter<String>(context, 0));
    }

    /**
     * Shows the tab at index (0 is the first).
     */
    public void selectTab(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Shows a tab numbered from 1, as the page's select_type counts them (1 guides, 2 questions).
     */
    public void switchTab(int tab) {
        // Example: switchTab(2) selects pager index 1, the questions page.
        selectTab(tab - 1);
    }

    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    /**
     * the activity context
     */
    private Context context;

    /**
     * app info of the current game
     */
    AppPojo appInfo;

    /**
     * the page listener, it is notified when the page switches
     */
    protected TabSectionCallback pageListener;

    // app info
    private ImageView iconView;
    private TextView guideCountView;
    private TextView questionCountView;
    private ImageView bgView;
    private ImageView headBgView;
    private ImageView giftView;
    private ImageView pluginView;
    private ImageView boxView;
    private Integer gameId;
    private Integer forumId;

    // tab info
    private View topDivider;
    private View bottomDivider;
    GuideMasterApp app;
    CustomViewPager viewPager;
    private LinearLayout tabStrip;
    private String[] tabNames;
    private int tabCount;
    private int tabIndex;

    /**
     * 根据问题类型生成标签页
     *
     * @param placeHolder
     */
    private void fillTabs(AppPojo placeHolder) {
        // Builds an "all questions" tab with typeId 0 first, then one tab per type map entry in
        // the map's iteration order.
        typeMap = placeHolder.typeMap;

        List<String> tabNameList = new ArrayList<String>();
        Iterator<Entry<String, Integer[]>> iter = typeMap.entrySet().iterator();

        tabNameList.add(context.getString(R.string.popupwindow_question_allguide));
        List<String> tabSubList = new ArrayList<String>();
        // The url is the page host plus /forumQuestion with the forumId field, so setmForumId has
        // to be called before this runs.
        tabSubList.add(UriBuilder.getPageHost() + "/forumQuestion" + "?forumId="
                + forumId + "&typeId=" + 0);

        while (iter.hasNext()) {
            Entry<String, Integer[]> entry = iter.next();
            tabNameList.add(entry.getKey());

            // The first array element is the typeId. Example: an entry valued [7, …] with forumId
            // 3 gives host + /forumQuestion?forumId=3&typeId=7.
            Integer[] keyAndArray = entry.getValue();
            tabSubList.add(UriBuilder.getPageHost() + "/forumQuestion" + "?forumId="
                    + forumId + "&typeId=" + keyAndArray[0]);
        }


        // The urls are stored before the pages are made because createTabViews is sized by
        // urls.length. Passing true here makes every tab load with a true clearHistory flag.
        setUrls(true, tabSubList.toArray(new String[tabSubList.size()]));

        String[] mainTabNames = tabNameList.toArray(new String[tabNameList.size()]);
        View[] pageViews = createTabViews(urls.length);

        // If the counts differ, nothing below runs and the previous adapter, names and strip stay
        // in place.
        if (mainTabNames.length != pageViews.length) {
            CrashLogger.logError("tab count does not match viewpager child count");
            return;
        }

        String[] tabs = mainTabNames;
        tabNames = tabs;
        tabCount = this.tabNames.length;

        tabIndex = 0;
        // Clearing the mask makes every new page load its url when it is first shown.
        loadedTabMask = 0;

        viewPager.setOnPageChangeListener(this);


        tabAdapter = new TabViewAdapter(pageViews);
        viewPager.setAdapter(tabAdapter);
        // After setAdapter, getCurrentItem gives the position now shown, which is used to pick
        // currentWebView.
        currentPage = viewPager.getCurrentItem();

        pageListener.setTabs(tabNames, new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int pos = group.indexOfChild(group.findViewById(checkedId));
                // pos is -1 when the checked id is not one of the strip's children. Positions that
                // are already current are skipped, so no extra page change is sent.
                if (pos >= 0 && viewPager.getCurrentItem() != pos) {
                    viewPager.setCurrentItem(pos, true);
                }
            }
        });
        currentWebView = (BaseWebView) tabAdapter.getViews()[currentPage]
                .findViewWithTag("inner_browser_tag");
    }

    /**
     * 设置顶部导航标签条的状态
     *
     * @param isVisible
     */
    private void setHeaderVisible(boolean isVisible) {
        // In the visible case each button is also set. The box button is hidden if any package
        // from getNewThirdPartyPackages matches appInfo.pkgNameList. The gift and plugin buttons
        // show only for nonzero counts. The grid is refilled with the keys of appInfo.tabMap.
        if (isVisible == true) {
            iconView.setVisibility(View.VISIBLE);
            tabStrip.setVisibility(View.VISIBLE);

            boolean isExit = false;
            if (appInfo.pkgNameList.size() != 0) {
                List<String> allApp = AppPackages
                        .getNewThirdPartyPackages(context);
                Iterator<String> iterator = allApp.iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    for (String otherAppName : appInfo.pkgNameList) {
                        if (name.equals(otherAppName)) {
                            // The break leaves only the inner loop; further matches on later
                            // packages set the same state again.
                            boxView.setVisibility(View.INVISIBLE);
                            isExit = true;
                            break;
                        }
                    }
                }
            }
            // The box button shows when pkgNameList is empty or no package matched.
            if (isExit == false)
                boxView.setVisibility(View.VISIBLE);
            if (appInfo.giftCount.intValue() == 0) {
                giftView.setVisibility(View.GONE);
            } else {
                giftView.setVisibility(View.VISIBLE);
            }

            if (appInfo.pluginCount.intValue() == 0) {
                pluginView.setVisibility(View.GONE);
            } else {
                pluginView.setVisibility(View.VISIBLE);
            }

            tabContainer.setVisibility(View.VISIBLE);
            topDivider.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);

            // 初始化标签数据
            tabList = new ArrayList<String>();
            tabMap = appInfo.tabMap;

            // The grid follows tabMap's iteration order, and TabListAdapter looks each typeId back
            // up by name.
            for (Entry<String, Integer> entry : tabMap.entrySet()) {
                tabList.add(entry.getKey());
            }
            TabListAdapter tabListAdapter = new TabListAdapter(context, tabList);
            gridView.setAdapter(tabListAdapter);
            tabListAdapter.notifyDataSetChanged();
        } else {
            iconView.setVisibility(View.GONE);
            tabStrip.setVisibility(View.GONE);
            boxView.setVisibility(View.GONE);
            giftView.setVisibility(View.GONE);
            pluginView.setVisibility(View.GONE);
            tabContainer.setVisibility(View.GONE);
            topDivider.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
        }
    }

    /**
     * 创建pageviews
     *
     * @param len
     * @return views
     */
    private View[] createTabViews(int len) {
        // Each page is its own inflated base_browser layout. Its web view is tagged so that
        // loadTab, onPageSelected and fillTabs can find it with findViewWithTag.
        int pageCount = len;
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View[] views = new View[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            RelativeLayout browserLayout = (RelativeLayout) mLayoutInflater
                    .inflate(R.layout.base_browser, null);

            BaseWebView w = (BaseWebView) browserLayout
                    .findViewById(R.id.webview_content);
            w.setParentView(browserLayout);
            w.setTag("inner_browser_tag");

            w.setLoadEndListener(new PageLoadListener() {
                @Override
                public void onLoadComplete() {
                    // Any page that finishes loading ends this list's refresh state, not only the
                    // current page.
                    stopRefresh();
                }
            });

            views[i] = browserLayout;
        }

        return views;
    }

    protected TabViewAdapter tabAdapter;
    /**
     * Indexed by page position; loadTab reads urls[i] for page i.
     */
    private String[] urls;

    /** 传给各标签页WebView的加载标记 */
    private boolean clearHistory;

    /** 已加载的标签页，每页占一位 */
    private int loadedTabMask;

    /**
     * 设置各标签页的地址
     *
     * @param isClearHistory
     * @param urls
     */
    public void setUrls(boolean isClearHistory, String[] urls) {
        clearHistory = isClearHistory;
        this.urls = urls;
    }

    public static final class TypeMapHolder implements Serializable {
        private Map<String, Integer[]> map;

        public final Map<String, Integer[]> getMap() {
            return map;
        }

        public final void setMap(Map<String, Integer[]> map) {
            this.map = map;
        }
    }

    /**
     * 加载列表中的tab视图
     *
     * @param tabIndex
     */
    protected final void loadTab(int tabIndex) {
        // Bit tabIndex marks a loaded tab; tab indexes up to 30 each get their own bit. Example:
        // tab 2 gives mask 4, so with loadedTabMask 5 (tabs 0 and 2 loaded) the load is skipped.
        int mask = (int) Math.pow(2, tabIndex);
        if ((loadedTabMask & mask) == 0) {
            View loadedView = tabAdapter.getViews()[tabIndex]
                    .findViewWithTag("inner_browser_tag");
            // The bit is set only after loadUri is called, so a page with no tagged web view stays
            // unloaded and is tried again on the next call.
            if (loadedView != null) {
                ((BaseWebView) loadedView).loadUri(
                        this.urls[tabIndex], clearHistory);
                loadedTabMask |= mask;
            }
        }
    }

    /*
     * View Pager 适配器
     */
    protected class TabViewAdapter extends PagerAdapter {

        /*** 该适配器持有页面 */
        private View[] views;

        public TabViewAdapter(View[] views) {
            this.views = views;
        }

        public final View[] getViews() {
            return views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added. The views array keeps every page, so a
            // page that returns still has its loaded content.
            container.removeView(views[position]);
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Only the current page loads here. Neighbouring pages that the pager creates ahead of
            // time wait until onPageSelected loads them.
            if (viewPager.getCurrentItem() == position) {
                loadTab(position);
            }
            container.addView(views[position]);
            return views[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so the key is compared with the
            // view by identity.
            return view == object;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.download_image:
                MobclickAgent.onEvent(context, "section_down");

                // When the service knows the app and its status is anything other than 24, only a
                // toast is shown and no dialog opens.
                if (DownloadService.hasDownload(appInfo.id) && DownloadService.getStatus(appInfo.id.intValue()) != 24) {
                    Toast.makeText(app, (app.getText(R.string.game_downloading)), Toast.LENGTH_SHORT).show();
                } else {

                    // If an apk with the app's name is already in the store's app folder, the app
                    // detail page opens instead of a download offer.
                    boolean isExist = new File(FileStore.baseDir + "app/" + appInfo.appName + ".apk").exists();
                    if (isExist) {
                        PageNavigator.openAppDetail(context, appInfo);
                    } else {
                        MobclickAgent.onEvent(context, "guide_gamedown");
                        ConfirmDialog cd = new ConfirmDialog(context);
                        cd.setCentered(false);
                        cd.setTitleText(appInfo.appName);
                        // Converts the size to megabytes with two decimals; fileSize 5,242,880
                        // bytes gives 5.00.
                        float tempFileSize = appInfo.fileSize.longValue() / 1024.0F / 1024.0F;
                        DecimalFormat df = new DecimalFormat("#0.00");
                        cd
                                .setContentText(app.getText(R.string.download_version)
                                        + "V"
                                        + appInfo.versionName
                                        + "\n"
                                        + app.getText(R.string.download_size)
                                        + df.format(tempFileSize)
                                        + "M");
                        // The download starts only when the dialog is confirmed.
                        cd.setConfirmListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // 封装的下载方法
                                DownloadService.startDownload(app, appInfo.id.intValue(),
                                        appInfo.appName,
                                        appInfo.downUrl,
                                        appInfo.iconUrl);
                            }
                        });
                        cd.setCancelText(app.getString(R.string.control_cancel));
                        cd.show();
                    }
                }
                break;

            case R.id.gift_image:
                MobclickAgent.onEvent(context, "section_gift");
                PageNavigator.openGameGiftWithTitle(context, gameId);
                break;

            case R.id.fuzhu_image:
                MobclickAgent.onEvent(context, "section_box");
                PageNavigator.openAppListForGame(context, Integer.valueOf(1), gameId.intValue());
                break;

            case R.id.banner_image:
                MobclickAgent.onEvent(context, "guide_icon");
                PageNavigator.openAppDetail(context, appInfo);
                break;

            default:
                break;
        }
    }

    // tab容器
    private RelativeLayout tabContainer;
    private float lastTouchX;
    /**
     * Raw coordinates of the previous event, shared by interception and onTouchEvent; -1 means
     * there is no previous point.
     */
    private float lastTouchY;
    private boolean scrollingDown;
    /**
     * Set after a synthetic down event is sent for a pull, so it is sent only once per drag;
     * cleared when the web view takes over the scrolling.
     */
    private boolean horizontalLock;
    private Map<String, Integer[]> typeMap;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float y;
        float x;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                y = event.getRawY();
                x = event.getRawX();
                lastTouchY = y;
                lastTouchX = x;

                // The down event is also fed to this list's onTouchEvent so that the list records
                // the start of a possible drag, while returning false leaves the event with the
                // child.
                onTouchEvent(event);

                return false;
            case MotionEvent.ACTION_MOVE:
                y = event.getRawY();
                x = event.getRawX();
                float dy = y - lastTouchY;
                float dx = x - lastTouchX;
                lastTouchY = y;
                lastTouchX = x;

                boolean potentialPulling = false;
                // A downward move of more than 5 pixels with the web view at its top counts as a
                // pull; the list handles it itself and intercepts the event.
                if (currentWebView == null || dy <= 5
                        || currentWebView.getScrollY() > 0) {
                    // default listener handle
                } else {
                    // 让scrolview来处理滚动
                    if (computeVerticalScrollExtent() < 200
                            || !canScrollVertically(-1)) {
                        // again, default listener handle
                    } else {
                        // webview is pulling, we send down event first
                        onTouchEvent(MotionEvent.obtain(event.getDownTime(),
                                event.getEventTime(), MotionEvent.ACTION_DOWN, event.getRawX(), event.getRawY(), event.getMetaState()));
                    }
                    this.onTouchEvent(event);
                    potentialPulling = true;
                }

                // check if we are scrolling from upside(list view) to down side(tab)
                if (Math.abs(dx) < 5 && dy < -5 && canScrollVertically(1)) {
                    dragging = true;
                    dragAnchorY = y;
                    this.onTouchEvent(event);
                    scrollingDown = true;
                    shouldResetAnchor = true;
                    potentialPulling = true;
                }
                // Once the list is at its bottom and the content is not over the page, upward
                // moves scroll the web view by the finger's travel from the anchor.
                if (currentWebView != null && currentWebView.isDragScrollEnabled()) {
                    if (this.isContentOverPage()) {
                    } else if (canScrollVertically(1)) {
                    } else if (dy < 0) {
                        if (shouldResetAnchor) {
                            dragAnchorY = y;
                        }
                        shouldResetAnchor = false;

                        int dragOffset = (int) (dragAnchorY - y);

                        currentWebView.scrollBy(0, dragOffset);
                        dragAnchorY = y;
                    }
                }
                // Returning true takes the rest of the gesture away from the pager and the web
                // view.
                return potentialPulling;

            default:
                // Any other action ends the drag, so the next gesture re-anchors.
                dragging = false;
                shouldResetAnchor = true;
                break;
        }
        lastTouchY = -1;
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles this list's own moves and scrolls the web view instead of the list in two cases:
        // the finger moves up while the list is at its bottom, or it moves down while the web view
        // is not at its top.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                dragging = false;
                shouldResetAnchor = true;
                lastTouchY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getRawY();
                float dy = y - lastTouchY;
                dragging = true;
                // && binds tighter than ||, so this reads as (up and list at bottom) or (down and
                // web view scrolled).
                if (dy < 0 && !canScrollVertically(1)
                        || dy > 0 && currentWebView.getScrollY() > 0) {
                    // 列表已到底部或WebView未回到顶部时，由WebView滚动
                    if (currentWebView.isDragScrollEnabled() && !this.isContentOverPage()
                            && !canScrollVertically(1)) {
                        if (shouldResetAnchor) {
                            // Anchoring at the previous point makes the first step scroll by this
                            // move's full distance; example: lastTouchY 400 and y 380 scroll the
                            // web view by 20.
                            dragAnchorY = lastTouchY;
                        }
                        shouldResetAnchor = false;

                        currentWebView.scrollBy(0, (int) (dragAnchorY - y));
                        dragAnchorY = y;
                    }
                    horizontalLock = false;
                    // Returns false, skipping the list's own scroll, unless the finger moves down
                    // and the web view is now back at its top.
                    if (!dragging || !(dy > 0) || currentWebView.getScrollY() > 0) {
                        return false;
                    }
                }
                lastTouchY = y;
                // A pull-down at the web view's top while the list can scroll up sends one
                // synthetic down event so the list restarts its gesture; horizontalLock prevents
                // repeats.
                if (dy > 0 && currentWebView.getScrollY() <= 0 && !horizontalLock
                        && computeVerticalScrollExtent() >= 200
                        && canScrollVertically(-1)) {
                    // webview is pulling, we send down event first
                    onTouchEvent(MotionEvent.obtain(event.getDownTime(),
                            event.getEventTime(), MotionEvent.ACTION_DOWN, event.getRawX(), event.getRawY(), event.getMetaState()));
                    horizontalLock = true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }


    private boolean dragging;
    /**
     * Raw Y where the last web view scroll step ended; the next step scrolls by anchor minus
     * current Y.
     */
    private float dragAnchorY;
    /**
     * True at the start of each gesture so that the first scroll step re-anchors instead of
     * applying the distance from an older point.
     */
    private boolean shouldResetAnchor;

    private CustomGridView gridView;
    private List<String> tabList;
    private Map<String, Integer> tabMap;


    @Override
    public boolean canScrollVertically(int direction) {
        // Uses this list's own scroll offset, range and extent. Example: range 1000 and extent 400
        // leave 600; offset 599 counts as the bottom, and offset 0 cannot scroll up. A range of 0
        // means the content fits, so neither direction scrolls.
        int offset = computeVerticalScrollOffset();
        int range = computeVerticalScrollRange()
                - computeVerticalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    /*** 当前的标签页翻到的位置 */
    private int currentPage;

    /** 用于展示网页内容的WebView */
    private BaseWebView currentWebView;

    /**
     * this method will invoke when select the position
     *
     * @param position
     *            the index of page
     */
    @Override
    public void onPageSelected(int position) {
        MobclickAgent.onEvent(context, "section_topiccate");
        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }

        // 如果当前视图还没有加载过，加载它
        loadTab(position);

        // currentWebView must follow the selected page because all touch handling acts on it.
        currentPage = position;
        currentWebView = (BaseWebView) tabAdapter.getViews()[currentPage]
                .findViewWithTag("inner_browser_tag");
    }

    /**
     * this method will invoke when the page is scrolling
     *
     * @param position
     *            the index of the current page
     * @param positionOffset
     *            offset from the page at position
     * @param positionOffsetPixels
     *            the pixel offset from position
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        MobclickAgent.onEvent(context, "section_topiccate");
        if (pageListener != null) {
            // Forwards the scroll position to the strip so its indicator follows the pager.
            pageListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 设置列表顶部tab状态
     *
     * @param gameInfo
     */
    public void setAppPojo(AppPojo gameInfo) {
        // appInfo is set first because fillTabs and setHeaderVisible both read it.
        appInfo = gameInfo;
        this.setGameName(gameInfo.appName);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayRotated(
                gameInfo.iconUrl,
                iconView,
                (int) this.getResources().getDimension(
                        R.dimen.my_game_icon_width),
                this.getResources().getDrawable(R.drawable.default_pic));
        imageLoader.display(gameInfo.bgUrl, bgView,
                ((Activity) context).getWindowManager().getDefaultDisplay()
                        .getWidth(),
                this.getResources().getDrawable(
                        R.drawable.bg_game_guide_area_head),
                new ImageCallback() {
                    @Override
                    public void onLoaded() {
                        if (HeaderBrowserLayer.this.headBgView != null) {
                            HeaderBrowserLayer.this.headBgView
                                    .setBackgroundResource(R.color.game_guide_area_head_bg_color);
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (HeaderBrowserLayer.this.headBgView != null) {
                            HeaderBrowserLayer.this.headBgView
                                    .setBackgroundResource(R.color.game_guide_area_head_light_bg_color);
                        }
                    }
                });
        String guideCountTip = context.getString(R.string.game_guide_colon)
                + gameInfo.guideCount;
        guideCountView.setText(guideCountTip);

        String questionCountTip = context
                .getString(R.string.game_question_colon)
                + gameInfo.questionCount;
        questionCountView.setText(questionCountTip);

        fillTabs(gameInfo);
        // A positive id shows the header controls and 0 hides them; a negative id leaves their
        // visibility unchanged.
        if (gameInfo.id.intValue() > 0) {
            setHeaderVisible(true);
        } else if (gameInfo.id.intValue() == 0) {
            setHeaderVisible(false);
        }
    }


    /**
     * Grid adapter over tab names. A click opens a news list page for the game, using the typeId
     * that tabMap gives for the clicked name.
     */
    final class TabListAdapter extends BaseAdapter {
        public final class ViewHolder {
            TextView label;
        }

        private List<String> items = new ArrayList<>();
        private Context context;

        TabListAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder viewHolder;
            // A new row is inflated once and keeps its label in a ViewHolder tag; a recycled row
            // reads the holder back.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.item_type, null);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) HeaderBrowserLayer.this
                        .getResources().getDimension(
                                R.dimen.tab_center_item_height)));
                viewHolder.label = (TextView) view
                        .findViewById(R.id.item_text);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String item = items.get(position);
            // Labels longer than 4 characters are cut; a 6-character name shows its first 4
            // characters plus an ellipsis.
            if (item.length() > 4) {
                item = item.substring(0, 4) + "...";
            }

            viewHolder.label.setText(item);
            viewHolder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(HeaderBrowserLayer.this.context, "section_guidecate");
                    Integer gameId = HeaderBrowserLayer.this.gameId;
                    // The lookup uses the full name, not the shortened label, so truncation does
                    // not change the typeId. The title uses gameName, which setAppPojo sets.
                    Integer typeId = tabMap.get(items.get(position));
                    PageNavigator.openWebTab(HeaderBrowserLayer.this.context, gameName + "-"
                            + items.get(position), "newsList", gameId, typeId, true);
                }
            });

            return view;
        }
    }
    public void setGameName(String name) {
        gameName = name;
    }

    private String gameName;

    public void setGameId(Integer gameId) {
        this.gameId = gameId;
    }

    public void setmForumId(Integer forumId) {
        this.forumId = forumId;
    }
}
