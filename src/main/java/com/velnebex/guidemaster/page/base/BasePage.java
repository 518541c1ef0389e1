/*
 * Builds a page shell around a caller-supplied content view. The constructor inflates
 * R.layout.base_page as the one child that is measured and laid out, puts the content view in its
 * main area, and keeps handles to the top navigation bar, title views, pull-to-refresh layout and
 * bottom area. The title and up to four header buttons are set up by looking up fixed ids. Once a
 * web view is registered with setOccupyAloneWebView, the next MOVE of a gesture is intercepted,
 * and onTouchEvent forwards events to that web view with Y shifted by touchOffset until the
 * gesture ends.
 */
package com.velnebex.guidemaster.page.base;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.ui.anim.Flip3DAnimation;
import com.velnebex.guidemaster.ui.pulltorefresh.PullRefreshBuilder;
import com.velnebex.guidemaster.ui.pulltorefresh.PullToRefreshLayout;
import com.velnebex.guidemaster.ui.pulltorefresh.RefreshOptions;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.ui.widget.MixedButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.webview.BaseWebView;

public class BasePage extends ViewGroup {
	public final ViewGroup mainContent;
	private final PullToRefreshLayout refreshLayout;
	private ViewGroup contentLayout;
	private Context context;
	/**
	 * Pixels subtracted from the Y of every event forwarded to the occupying web view, set through
	 * setTouchOffset.
	 */
	private int touchOffset;

	public BasePage(Context ctx, View contentView) {
		super(ctx);
		context = ctx;

		// 初始化基本布局
		contentLayout = (ViewGroup) LayoutInflater.from(ctx).inflate(
				R.layout.base_page, this, false);
		// This two-argument addView overload does not route through the single-argument addView
		// override below, so contentLayout stays the inflated root.
		addView(contentLayout, contentLayout.getLayoutParams());
		mainContent = (ViewGroup) findViewById(R.id.main_content);
		bottomContent = (ViewGroup) findViewById(R.id.bottom_content);
		topNavigate = (ViewGroup) findViewById(R.id.top_navigate);
		// 配置下拉刷新
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		// Pull-to-refresh starts off and is only turned on by attachPullRefresh or
		// setIsRefreshEnable.
		refreshLayout.setEnabled(false);

		// KITKAT 及以上版本顶部导航使用软件绘制
		if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
			topNavigate.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mainContent.addView(contentView);

		// ActionBar Settings
		titleText = (TextView) findViewById(R.id.title_text);
		titleButton = (MixedButton) findViewById(R.id.title_mixed_btn);
	}

	private final int defaultPadding = 30;

	public final void hideTopNavigate() {
		topNavigate.setVisibility(GONE);
	}

	/**
	 * The stored context is cast to Activity, so a page built with any other Context fails here
	 * with ClassCastException.
	 */
	public final void attachPullRefresh(PullRefreshListener listener,
			View... headerViews) {
		refreshLayout.setEnabled(true);
		PullRefreshBuilder
				.from((Activity) context)
				.options(new RefreshOptions.Builder().defaultHeader().defaultScrollDistance().build())
				.refreshableViews(headerViews)
				.listener(listener).setup(refreshLayout);
	}

	public final void setTitleAndButtons(String titleText,
			boolean isFlatBtnSet, int... resIds) {
		int i = 0;
		// All four header buttons are hidden first; INVISIBLE rather than GONE keeps their slots,
		// so later calls never shift the layout.
		for (i = 0; i < buttonIds.length; i++) {
			MixedButton imageBtn = (MixedButton) findViewById(buttonIds[i]);
			imageBtn.setVisibility(View.INVISIBLE);
		}

		// Stops at whichever array is shorter: with five resIds only the first four are used, and
		// with two only buttons one and two reappear.
		for (i = 0; i < resIds.length && i < buttonIds.length; i++) {
			MixedButton mixedBtn = (MixedButton) findViewById(buttonIds[i]);
			mixedBtn.setButtonRes(resIds[i]);

			// Only buttons whose resource type is string get a text color selector, flat or blue
			// depending on isFlatBtnSet; other buttons keep their defaults.
			if (RES_STRING.equals(getContext().getResources().getResourceTypeName(resIds[i]))) {
				if (isFlatBtnSet) {
					mixedBtn.setTextBtnRes(R.drawable.title_text_color_selector, -1);
				} else {
					mixedBtn.setTextBtnRes(R.drawable.title_text_color_blue_selector,	-1);
				}
			}
		}

		// A null title leaves the title button untouched; otherwise its text is set and a trailing
		// "more" icon is drawn to the right, matching the chosen color style.
		if (titleText != null) {
			MixedButton mixedBtn = (MixedButton) findViewById(R.id.title_mixed_btn);
			setTitleBtnText(titleText);
			if (isFlatBtnSet) {
				mixedBtn.setTextBtnRes(R.drawable.title_text_color_selector, -1);
				mixedBtn.textView.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						getResources().getDrawable(R.drawable.top_nav_more_icon_selector),
						null);
			} else {
				mixedBtn.setTextBtnRes(R.drawable.title_text_color_blue_selector, -1);
				mixedBtn.textView.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						getResources().getDrawable(R.drawable.top_nav_more_icon_blue_selector),
						null);
			}
		}
	}

	public final void playRevealAnimation(boolean show, Flip3DAnimation.Flip3DListener listener) {
		Flip3DAnimation rotateAnimation;
		// Both branches pivot on the bar's center, for example 540 by 60 on a 1080 by 120 bar;
		// only the direction flag differs.
		if (show) {
			rotateAnimation = new Flip3DAnimation((topNavigate.getWidth() / 2.0F),
					(topNavigate.getHeight() / 2.0F), true);
		} else {
			rotateAnimation = new Flip3DAnimation((topNavigate.getWidth() / 2.0F),
					(topNavigate.getHeight() / 2.0F), false);
		}

		// Fill-after keeps the bar in its final rotated state once the 300 ms flip ends.
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(300L);
		topNavigate.startAnimation(rotateAnimation);
		rotateAnimation.setFlipListener(listener);
	}

	public void addView(View child) {
		// Whatever view is passed here becomes the child that onMeasure and onLayout size,
		// replacing the inflated root in that role.
		contentLayout = (ViewGroup) child;
		super.addView(child);
	}

	public final void showTopNavigate() {
		topNavigate.setVisibility(VISIBLE);
	}

	private static final String RES_STRING = "string";

	private ViewGroup bottomContent;

	public final void applyTitleNavStyle() {
		titleButton.textView
				.setTextColor(getResources().getColorStateList(
						R.drawable.title_text_color_blue_selector));
		titleButton.textView.setCompoundDrawablesWithIntrinsicBounds(
				null,
				null,
				getResources().getDrawable(
						R.drawable.top_nav_more_icon_selector), null);
		titleButton.textView.setCompoundDrawablePadding(DisplayUtil.dpToPx(
				this.context, 2f));
	}

	private static final int[] buttonIds = { R.id.first_mixed_btn,
			R.id.second_mixed_btn, R.id.third_mixed_btn, R.id.forth_mixed_btn };
	private MotionEvent downEvent;

	public final boolean isRefreshing() {
		return refreshLayout.isRefreshing();
	}

	private View bottomView;

	public final ViewGroup getBottomContent() {
		return bottomContent;
	}

	private BaseWebView occupyWebView;

	public final BaseWebView getOccupyWebView() {
		return occupyWebView;
	}

	private MotionEvent pendingEvent;

	/**
	 * A DOWN is only recorded. A MOVE while a web view is registered is stolen from the children
	 * and marked pending, so onTouchEvent sees the rest of the gesture.
	 */
	public boolean onInterceptTouchEvent(MotionEvent mv) {
		switch (mv.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downEvent = mv;
			break;

		case MotionEvent.ACTION_MOVE:
			if (occupyWebView != null) {
				pendingEvent = mv;
				return true;
			}
			break;
		}
		return false;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The single content child always fills the whole page, from the top-left corner to its
		// full width and height.
		contentLayout.layout(0, 0, r - l, b - t);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The page takes the size its parent offers, for example an AT_MOST 1080 spec gives 1080,
		// and because a fixed child dimension is passed, the content is then measured EXACTLY at
		// that same size.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);

		final int contentWidthSpec = getChildMeasureSpec(widthMeasureSpec,
				0, width);
		final int contentHeightSpec = getChildMeasureSpec(heightMeasureSpec,
				0, height);

		contentLayout.measure(contentWidthSpec, contentHeightSpec);
	}

	public boolean onTouchEvent(MotionEvent mv) {
		// if web view occupying.
		if (this.occupyWebView != null) {
			// On the first event after interception, a synthetic DOWN and then a MOVE are sent at
			// the current point, so the web view begins a gesture from where the finger is now.
			if (pendingEvent != null) {
				MotionEvent downTreated = MotionEvent.obtain(
						mv.getDownTime(),
						mv.getEventTime(),
						MotionEvent.ACTION_DOWN,
						mv.getX(),
						mv.getY() - touchOffset,
						mv.getMetaState());
				occupyWebView.forwardTouchEvent(downTreated);

				MotionEvent moveTreated = MotionEvent.obtain(
						mv.getDownTime(),
						mv.getEventTime(),
						MotionEvent.ACTION_MOVE,
						mv.getX(),
						mv.getY() - touchOffset,
						mv.getMetaState());
				occupyWebView.forwardTouchEvent(moveTreated);

				pendingEvent = null;
				downEvent = null;
			}

			switch (mv.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				MotionEvent webMotionEvent = MotionEvent.obtain(
						mv.getDownTime(),
						mv.getEventTime(),
						MotionEvent.ACTION_MOVE,
						mv.getX(),
						mv.getY() - touchOffset,
						mv.getMetaState());
				occupyWebView.forwardTouchEvent(webMotionEvent);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// Extra pointers do not end the gesture and are not forwarded.
				break;

				// Any other action, such as UP or CANCEL, is forwarded and then releases the
				// web view. Later gestures are intercepted only if one is set again.
				default:
				// The original action is kept here, so an UP stays an UP and a CANCEL stays a
				// CANCEL when it reaches the web view.
				MotionEvent moveEvent = MotionEvent.obtain(
						mv.getDownTime(),
						mv.getEventTime(),
						mv.getAction(),
						mv.getX(),
						mv.getY() - touchOffset,
						mv.getMetaState());
				occupyWebView.forwardTouchEvent(moveEvent);
				occupyWebView = null;
				break;
			}
		}
		// Forwarding to the web view does not consume the event; the base ViewGroup handling still
		// runs and supplies the return value.
		return super.onTouchEvent(mv);
	}

	public void setBottomContentView(View view) {
		if (bottomView != view) {
			// The child at index 0 belongs to the layout and is kept; only the view at index 1 is
			// swapped. Passing the current view again does nothing, and passing null hides the
			// whole area.
			if (this.bottomContent.getChildCount() > 1) {
				this.bottomContent.removeViewAt(1);
			}

			this.bottomView = view;
			if (bottomView == null) {
				this.bottomContent.setVisibility(GONE);
			} else {
				this.bottomContent.setVisibility(VISIBLE);
				this.bottomContent.addView(bottomView);
			}
		}
	}

	public void setButtonRes(MixedButton imageBtn, String titleText) {
		imageBtn.setButtonRes(titleText);
	}

	public void setImageBtnBackground(int resId, int pressedId) {
		// pressedId is used as an index into the four header button ids, so it must be 0 to 3.
		MixedButton imageBtn = (MixedButton) findViewById(buttonIds[pressedId]);
		imageBtn.setBtnBackground(resId);
	}

	public void setImageBtnGravityBottom(int resId) {
		// resId is used as a button index from 0 to 3, not as a resource id.
		MixedButton imageBtn = (MixedButton) findViewById(buttonIds[resId]);
		imageBtn.setGravityBottom();
	}

	public void setImageBtnResource(
			View.OnClickListener btnListener,
			String titleText,
			int... resIds) {
		int i = 0;
		for (i = 0; i < buttonIds.length; i++) {
			MixedButton imageBtn = (MixedButton) findViewById(buttonIds[i]);
			imageBtn.setVisibility(View.INVISIBLE);
		}

		for (i = 0; i < resIds.length && i < buttonIds.length; i++) {
			MixedButton imageBtn = (MixedButton) findViewById(buttonIds[i]);
			imageBtn.setButtonRes(resIds[i]);
			imageBtn.setOnClickListener(btnListener);
		}

		if (titleText != null) {
			MixedButton mixedBtn = (MixedButton) findViewById(R.id.title_mixed_btn);
			setButtonRes(mixedBtn, titleText);
			// The title text size is set to 22, and the title reacts to the same click listener as
			// the header buttons.
			mixedBtn.textView.setTextSize(22f);
			mixedBtn.setOnClickListener(btnListener);
		}
	}

	public void setImageBtnResource(View.OnClickListener btnListener, int... resIds) {
		int i = 0;
		for (i = 0; i < buttonIds.length; i++) {
			MixedButton imageBtn = (MixedButton) findViewById(buttonIds[i]);
			imageBtn.setVisibility(View.INVISIBLE);
		}

		for (i = 0; i < resIds.length && i < buttonIds.length; i++) {
			MixedButton imageBtn = (MixedButton) findViewById(buttonIds[i]);
			imageBtn.setButtonRes(resIds[i]);
			imageBtn.setOnClickListener(btnListener);
		}

		int padding = DisplayUtil.dpToPx(this.context, defaultPadding);
	}

	public void setIsRefreshEnable(boolean enabled) {
		refreshLayout.setEnabled(enabled);
	}

	/**
	 * 独占事件的webview
	 */
	public void setOccupyAloneWebView(BaseWebView browserView) {
		// A non-null value makes the next MOVE get intercepted; onTouchEvent clears it again when
		// the gesture ends.
		this.occupyWebView = browserView;
	}

	public void setRefreshing(boolean refreshing) {
		refreshLayout.setRefreshing(refreshing);
	}

	public void setTitleBackground(int resId) {
		MixedButton imageBtn = (MixedButton) findViewById(R.id.title_mixed_btn);
		imageBtn.setBtnBackground(resId);
	}

	public void setTitleBtnText(String titleText) {
		MixedButton imageBtn = (MixedButton) findViewById(R.id.title_mixed_btn);
		setButtonRes(imageBtn, titleText);
	}

	private TextView titleText;

	public void setTitlePadding(int dpPadding) {
		int padding = DisplayUtil.dpToPx(this.context, dpPadding);
		// The dp value is converted to pixels and applied to the left and right only; top and
		// bottom padding become 0.
		titleText.setPadding(padding, 0, padding, 0);
	}

	public void setTitleText(String titleText) {
		this.titleText.setText(titleText);
	}

	private MixedButton titleButton;

	private ViewGroup topNavigate;

	public void setTopNavBg(int resId) {
		topNavigate.setBackgroundResource(resId);
	}

	public void setTouchOffset(int offset) {
		// Applies to every later event forwarded to the web view, including those of a gesture
		// already in progress.
		touchOffset = offset;
	}
}
