/*
 * Home page content split into eight web tabs, each a BrowserLayer. On selection the tab is logged
 * and a fresh Intent carrying a typeId is set on the hosting Activity. Any tab other than the
 * first then has its page reloaded once, and loadedTabs holds one bit per tab to record this.
 * Later selections only end an active pull refresh state.
 */
package com.velnebex.guidemaster.page.section;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.MultiTabSection;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.umeng.analytics.MobclickAgent;

/**
 * 首页的内容
 */
public class HotSection extends MultiTabSection implements VerticalScrollSource {

    /**
     * The order matches the tab titles given to setTabs. Several tabs share the type-question page
     * key; what this class varies between them is the typeId set in onPageSelected.
     */
    private View[] tabs;

    /**
     * Bit n set means tab n has been reloaded. Bit 0 is never set because tab 0 is skipped.
     */
    private int loadedTabs = 0;

    public HotSection(final Context context) {
        super(context);
        initViews();
    }

    public HotSection(final Context context, final AttributeSet att) {
        super(context, att);
        initViews();
    }

    public HotSection(final Context context, final AttributeSet att, final int defStyle) {
        super(context, att, defStyle);
        initViews();
    }

    private void initViews() {
        // The tab width is applied before setTabs builds the tabs.
        applyTabWidth();

        // 加载所有的标签内容
        tabs = new View[] {
                new BrowserLayer(getContext(), "index", false), /* 推荐 */
                new BrowserLayer(getContext(), "type-question", false), /* 专题 */
                new BrowserLayer(getContext(), "type-question", false), /* 爆料 */
                new BrowserLayer(getContext(), "type-question", false), /* 测评 */
                new BrowserLayer(getContext(), "type-question", false), /* 交易 */
                new BrowserLayer(getContext(), "hot-post", false),
                new BrowserLayer(getContext(), "latest-news", false),
                new BrowserLayer(getContext(), "type-question", false) };
                
        final Resources res = GuideMasterApp.getInstance().getResources();
        setTabs(new String[] { res.getString(R.string.index_tab_name_recommend),
                res.getString(R.string.index_tab_name_subject),
                res.getString(R.string.index_tab_name_broke),
                res.getString(R.string.index_tab_name_test),
                res.getString(R.string.index_tab_name_business),
                res.getString(R.string.index_tab_name_hot_post),
                res.getString(R.string.index_tab_name_guide),
                res.getString(R.string.index_tab_name_gallery) }, 
                tabs);
    }
    
    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);

        // The position picks the typeId, e.g. 1 gives 13 and 7 gives 9. Positions 0, 5 and 6, and
        // any unknown position, give 0.
        int typeId = 0;
        switch (position) {
        case 0:
            MobclickAgent.onEvent(getContext(), "index_hottab", "recommend");
            typeId = 0;
            break;
            
        case 1:
            MobclickAgent.onEvent(getContext(), "index_hottab", "seminar");
            typeId = 13;
            break;
            
        case 2:
            MobclickAgent.onEvent(getContext(), "index_hottab", "revelation");
            typeId = 6;
            break;
            
        case 3:
            MobclickAgent.onEvent(getContext(), "index_hottab", "evaluate");
            typeId = 7;
            break;
            
        case 4:
            MobclickAgent.onEvent(getContext(), "index_hottab", "trade");
            typeId = 14;
            break;
            
        case 5:
            MobclickAgent.onEvent(getContext(), "index_hottab", "hottopic");
            typeId = 0;
            break;
            
        case 6:
            MobclickAgent.onEvent(getContext(), "index_hottab", "guide");
            typeId = 0;
            break;
            
        case 7:
            MobclickAgent.onEvent(getContext(), "index_hottab", "image");
            typeId = 9;
            break;
            
        default:
            typeId = 0;
            break;
        }
        
        // setIntent replaces the Activity's intent with this new one, so afterwards getIntent
        // carries only the typeId extra. It is set before the reload below.
        final Intent intent = new Intent();
        intent.putExtra("typeId", typeId);
        ((Activity) getContext()).setIntent(intent);
        
        // Tab 0 is never reloaded or marked here.
        if (position != 0) {
            // For example, position 3 gives a bit value of 8. The bit is set only after a non-null
            // layer has been reloaded.
            final int val = (int) Math.pow(2, position);
            if ((loadedTabs & val) == 0) {
                final View browserLayer = tabs[position];
                if (browserLayer != null) {
                    ((BrowserLayer) browserLayer).reloadUri();
                    loadedTabs |= val;
                }
            } else {
                // 标签已加载过，结束刷新状态
                final BaseActivity activity = (BaseActivity) getContext();
                if (activity.isPullRefreshActive()) {
                    activity.setRefreshingState(false);
                }
            }
        }
    }

    @Override
    public void setOnVerticalScrolledListener(final ScrollCallback listener) {
        // Every tab gets the same listener, each one cast to BrowserLayer.
        for (final View browserLayer : tabs) {
            ((BrowserLayer) browserLayer).setOnVerticalScrolledListener(listener);
        }
    }
    
}
