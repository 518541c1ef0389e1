/*
 * Discover page: a scrollable list of six entry rows, each opening another screen when tapped,
 * plus a relay for scroll positions. The constructors bind every row and the main scroll view to
 * this object. Taps land in onClick, which logs an analytics event and starts an Activity or a web
 * page. Scroll positions land in onPair, which hands them to whatever listener was registered
 * through setOnVerticalScrolledListener.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.page.DownloadPage;
import com.velnebex.guidemaster.page.GiftCenterPage;
import com.velnebex.guidemaster.page.HotDotPage;
import com.velnebex.guidemaster.page.PlaySameGameUserPage;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.ShakePage;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.CustomScrollView;
import com.velnebex.guidemaster.ui.widget.IntPairCallback;
import com.umeng.analytics.MobclickAgent;

/**
 * 发现页
 */
public class DiscoverSection extends BaseView implements VerticalScrollSource, IntPairCallback {

    /**
     * Receives the scroll positions relayed by onPair. It is null until
     * setOnVerticalScrolledListener is called, and while it is null the positions are dropped.
     */
    private ScrollCallback scrollListener;

	public DiscoverSection(final Context context) {
		super(context, R.layout.section_discover);
        bindClickListeners();
	}

	public DiscoverSection(final Context context, final AttributeSet att) {
		super(context, att, R.layout.section_discover);
        bindClickListeners();
	}

	public DiscoverSection(final Context context, final AttributeSet att,
			final int defStyle) {
		super(context, att, R.layout.section_discover, defStyle);
        bindClickListeners();
	}
	
	/**
	 * Every constructor calls this after super(...), which is given R.layout.section_discover, so
	 * the six row ids and main_scroll are looked up on this view. The rows report to onClick and
	 * the scroll view reports to onPair.
	 */
	private void bindClickListeners() {
		findViewById(R.id.same_game_people_linear).setOnClickListener(this);
		findViewById(R.id.shake_linear).setOnClickListener(this);
		findViewById(R.id.gift_center_linear).setOnClickListener(this);
        findViewById(R.id.flower_rank_linear).setOnClickListener(this);
        findViewById(R.id.hot_dot_linear).setOnClickListener(this);
        findViewById(R.id.download_linear).setOnClickListener(this);
        
        final CustomScrollView mainScroll = (CustomScrollView) findViewById(R.id.main_scroll);
        mainScroll.setScrollViewListener(this);
	}
	
	/**
	 * Called by CustomScrollView with its horizontal and vertical offsets; both are passed on
	 * unchanged as onScrollChanged(left, top).
	 */
	@Override
	public final void onPair(final int left, final int top) {
        if (scrollListener != null) {
			scrollListener.onScrollChanged(left, top);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The base class handling runs first, then the row id decides the destination. Ids not
		// listed fall to default and do nothing here.
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.same_game_people_linear:
			// When the login check returns true the tap ends here, with no analytics event and no
			// page opened. The shake row below follows the same rule; the other rows do not.
			if (PageNavigator.showLoginDialogIfNeeded(getContext()))
				return;
			
			MobclickAgent.onEvent(getContext(), "discover_same");
			final Context context = getContext();
			final Intent intent = new Intent(context, PlaySameGameUserPage.class);
			// Each Activity opened from this page is started from the view's own context with
			// FLAG_ACTIVITY_NO_ANIMATION.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
			break;

		case R.id.shake_linear:
			if (PageNavigator.showLoginDialogIfNeeded(getContext()))
				return;
			
			MobclickAgent.onEvent(getContext(), "discover_shake");
			final Context context1 = getContext();
			final Intent intent1 = new Intent(context1, ShakePage.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context1.startActivity(intent1);
			break;

		case R.id.gift_center_linear:
			MobclickAgent.onEvent(getContext(), "discover_gift");
			final Context giftContext = getContext();
			final Intent giftIntent = new Intent(giftContext, GiftCenterPage.class);
			giftIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			giftContext.startActivity(giftIntent);
			break;
		
        // Unlike the other rows, flower rank opens a web page through PageNavigator. The title
        // comes from the app resources and the address is the URI that UriBuilder builds for
        // flowerList.
        case R.id.flower_rank_linear:
            MobclickAgent.onEvent(getContext(), "discover_flower");
            PageNavigator.openWebApp(
                    getContext(),
                    GuideMasterApp.getInstance().getResources().getString(R.string.page_title_flower_rank),
                    UriBuilder.buildUri(getContext(), "flowerList"));
            break;
            
        case R.id.hot_dot_linear:
            MobclickAgent.onEvent(getContext(), "discover_hot");
            final Context hotContext = getContext();
            final Intent hotIntent = new Intent(hotContext, HotDotPage.class);
            hotIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            hotContext.startActivity(hotIntent);
            break;
            
        case R.id.download_linear:
            MobclickAgent.onEvent(getContext(), "discover_down");
            final Context downContext = getContext();
            final Intent downIntent = new Intent(downContext, DownloadPage.class);
            downIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            downContext.startActivity(downIntent);
            break;
            
		default:
			break;
		}
	}
	
	/**
	 * Replaces any earlier listener; passing null stops onPair from forwarding.
	 */
	@Override
	public void setOnVerticalScrolledListener(final ScrollCallback listener) {
		this.scrollListener = listener;
	}
	
}
