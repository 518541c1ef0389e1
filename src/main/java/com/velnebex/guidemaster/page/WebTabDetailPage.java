/*
 * Shows a game's news section either as swipeable web tabs or as a single web page, chosen from a
 * server response. onCreate reads the gameId and categoryId extras and sends a
 * SubClassificationRequest. Its callback wraps the outcome in a Message whose arg1 is
 * RESULT_SUCCESS or RESULT_FAILURE and posts it to the inherited handler, and handleMessage builds
 * the UI from that message. On a non-empty sub-category map, each entry becomes a tab plus a
 * BrowserLayer page held by TabViewAdapter. The tab indicator and the ViewPager keep each other in
 * step through the listeners below.
 */
package com.velnebex.guidemaster.page;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.SubClassificationPojo;
import com.velnebex.guidemaster.io.remote.promise.request.SubClassificationRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.TabSectionCallback;
import com.velnebex.guidemaster.ui.widget.CustomViewPager;
import com.velnebex.guidemaster.ui.widget.TrackHorTabView;
import com.velnebex.guidemaster.webview.BrowserLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 多Tab WebPage展示页面
 */
public class WebTabDetailPage extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Result codes carried in Message.arg1 from the request callback to handleMessage. They are
     * compile-time constants, which lets them serve as case labels.
     */
    protected final int RESULT_SUCCESS = 1;
    protected final int RESULT_FAILURE = 2;

    CustomViewPager viewPager;
    protected TabViewAdapter tabAdapter;
    protected TabSectionCallback tabIndicator;
    private RelativeLayout tabContainer;

    private int gameId;
    private int categoryId;
    /**
     * Tab URLs in the map's iteration order. This field must be set before createPageViews runs,
     * because that method reads it.
     */
    private String[] pageUrls;
    /**
     * tabNames, tabCount and selectedTab are set only when handleMessage installs the tab adapter.
     */
    private String[] tabNames;
    private int tabCount;
    private int selectedTab;

    private final int STATE_NONE = 0;
    private final int STATE_FIRST = 1;
    private final int STATE_SECOND = 2;
    /**
     * Set to true once a non-empty sub-category map arrives; it stays false when the single-page
     * fallback is used.
     */
    private boolean multiTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String pageTitle = getIntent().getStringExtra("title_name");
        showPageWithLayoutId(pageTitle, R.layout.web_tab_detail_page,
                new int[]{R.drawable.go_back_selector});

        categoryId = getIntent().getIntExtra("categoryId", 0);
        // gameId is later embedded in every tab URL built in handleMessage.
        gameId = getIntent().getIntExtra("gameId", 0);
        // The layout's indicator view must implement TabSectionCallback, and
        // onConfigurationChanged further casts it to TrackHorTabView.
        tabIndicator = (TabSectionCallback) findViewById(R.id.track_tabview);
        tabIndicator.setVisiblity(View.VISIBLE);
        tabContainer = (RelativeLayout) findViewById(R.id.tab_view);
        viewPager = (CustomViewPager) findViewById(R.id.view_pager);

        // Registered before any adapter exists, so page events only arrive once handleMessage
        // installs one.
        viewPager.setOnPageChangeListener(this);
        showDownloadProgress(false);

        SubClassificationRequest operator = new SubClassificationRequest();
        operator.getTypedParam().setGameId(gameId);
        operator.getTypedParam().setTabId(categoryId);

        // Both branches send what = 0 and differ only by arg1, which is the value handleMessage
        // switches on. obj carries either the response pojo or the exception.
        operator.send(new Callback() {
            @Override
            public void onSuccess(BasePojo data) {
                SubClassificationPojo pojo = (SubClassificationPojo) data;
                Message ms = new Message();
                ms.what = 0;
                ms.obj = pojo;
                ms.arg1 = RESULT_SUCCESS;
                handler.sendMessage(ms);
            }

            @Override
            public void onError(Exception e) {
                Message ms = new Message();
                ms.what = 0;
                ms.obj = e;
                ms.arg1 = RESULT_FAILURE;
                handler.sendMessage(ms);

                CrashLogger.logError("get app info server fail:" + e.getMessage());
            }
        });
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.arg1) {
            case RESULT_SUCCESS: {
                // Progress is hidden for both results, so the dialog is dismissed whichever way
                // the request ends.
                hideProgressDialog();
                SubClassificationPojo pojo = (SubClassificationPojo) msg.obj;
                Map<String, Integer> map = pojo.subCalssification;
                // A null or empty map falls through to the single-page layout in the else branch.
                if (map != null && map.size() != 0) {
                    Iterator<Map.Entry<String, Integer>> iter = map.entrySet().iterator();
                    List<String> strList = new ArrayList<String>();
                    List<String> urlList = new ArrayList<String>();
                    // Keys become tab titles and values become category ids. Both are appended in
                    // the same loop, so title i and URL i always describe the same entry. Example:
                    // gameId 7 and entry ("News", 12) give host +
                    // "/newsList?gameId=7&categoryId=12".
                    while (iter.hasNext()) {
                        Map.Entry<String, Integer> entry = iter.next();
                        String val = entry.getKey();
                        strList.add(val);
                        Integer tabId = entry.getValue();
                        String url = UriBuilder.getPageHost() + "/newsList?gameId=" + gameId + "&" + "categoryId=" + tabId;
                        urlList.add(url);
                    }

                    String[] pageUrls = new String[urlList.size()];
                    pageUrls = urlList.toArray(pageUrls);
                    multiTab = true;
                    // Assigned before createPageViews because that method reads this field rather
                    // than a parameter.
                    this.pageUrls = pageUrls;

                    View[] pageViews = createPageViews(pageUrls.length);
                    // Every tab page is registered for pull-to-refresh, not only the visible one.
                    setPullRefreshViews(pageViews);
                    String[] titles = new String[strList.size()];
                    titles = strList.toArray(titles);
                    // On a mismatch the adapter and tabs are not installed, yet the tab container
                    // below is still made visible.
                    if (titles.length != pageViews.length) {
                        CrashLogger.logError("tab count does not match" + " viewpager child count");
                    } else {
                        tabNames = titles;
                        tabCount = titles.length;
                        selectedTab = 0;
                        tabAdapter = new TabViewAdapter(pageViews);
                        viewPager.setAdapter(tabAdapter);
                        tabIndicator.setTabs(titles, new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public final void onCheckedChanged(RadioGroup group,
                                                               int checkedId) {
                                // 选项发生变化
                                View rb = group.findViewById(checkedId);
                                int index = group.indexOfChild(rb);
                                // indexOfChild gives -1 when no direct child matches, for example
                                // when the check is cleared and findViewById finds nothing.
                                if (index < 0) {
                                    return;
                                }

                                int currIdx = viewPager.getCurrentItem();
                                // The pager moves only when the indices differ, so a tab check
                                // that already matches the current page does not start another
                                // animated scroll.
                                if (currIdx != index) {
                                    viewPager.setCurrentItem(index, true);
                                }
                            }
                        });
                    }
                    tabContainer.setVisibility(View.VISIBLE);
                } else {
                    // Fallback: a single BrowserLayer loads the "url" extra, and the tab strip is
                    // hidden.
                    BrowserLayer pageView = new BrowserLayer(this, false, getIntent().getStringExtra("url"));
                    initPageWithView(getIntent().getStringExtra("title_name"), pageView, R.drawable.go_back_selector);
                    setPullRefreshViews(new View[]{pageView});
                    tabContainer.setVisibility(View.GONE);
                }
                break;
            }
            case RESULT_FAILURE: {
                hideProgressDialog();
                break;
            }

            default:
                break;
        }
        // Returns false for every message, including any arg1 value that no case matches.
        return false;
    }


    /**
     * 创建Tab页
     */
    private View[] createPageViews(int count) {
        // count must not exceed pageUrls.length. Each page is a BrowserLayer for the URL at the
        // same index, with the common page background.
        View[] pages = new View[count];
        for (int i = 0; i < count; i++) {
            BrowserLayer browserView = new BrowserLayer(this, true, pageUrls[i]);
            browserView.setBackgroundResource(R.color.common_page_bg_color);
            pages[i] = browserView;
        }
        return pages;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.first_mixed_btn: {
                // 返回到上一层
                finish();
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Scroll progress is forwarded so the indicator follows the swipe between tabs.
        if (tabIndicator != null) {
            tabIndicator.onPageScrolled(arg0, arg1, arg2);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageSelected(int pos) {
        // Keeps the indicator's selection in step with swipes, the reverse of the check listener
        // set in handleMessage.
        if (tabIndicator != null) {
            tabIndicator.onPageSelected(pos);
        }
    }

    /**
     * Adapter over pre-built page views. instantiateItem adds the stored view itself and returns
     * it as the page key, so isViewFromObject is an identity check.
     */
    protected class TabViewAdapter extends PagerAdapter {

        private View[] views;

        public TabViewAdapter(View[] views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // The view is only detached from the pager. It stays in the array and is re-added as
            // the same instance when that page comes back.
            container.removeView(views[position]);
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            viewPager.getCurrentItem();
            container.addView(views[position]);
            return views[position];
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    // 当屏幕配置发生变化后刷新一下Tab布局.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The cast assumes the indicator found in onCreate is a TrackHorTabView.
        if (tabIndicator != null) {
            ((TrackHorTabView) tabIndicator).refreshLayout();
        }

    }
}
