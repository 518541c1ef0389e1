/*
 * A draggable check-style button placed at absolute coordinates in an OverAbsLayout, paired with a
 * text box that the button adds to the same container beside itself. Every position change goes
 * through layoutAt, which clamps the button, recomputes its centre and asks computeEditorPoint for
 * a quadrant where the editor fits, then either adds both views or updates their layout params.
 * The chosen quadrant also picks the pivot for the editor's show and hide scale animations.
 * Touches drag the button, toggle the editor on a tap and fire a long-press callback after the
 * system timeout, while focus leaving both views hides the editor.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.util.DisplayUtil;

/**
 * 可拖动的浮动按钮，包括按钮本身和附加的输入框
 */
public class FloatButton extends RadioButton implements
		View.OnFocusChangeListener, OverAbsLayout.ContainerListener {

	/** 各象限下缩放动画的轴心，依次为左下、左上、右上和右下 */
	private static final float[] PIVOT_X = { 0.01f, 0.01f, 0.99f, 0.99f };
	/**
	 * Both arrays are indexed by quadrant. Each pair puts the pivot at the editor corner that sits
	 * on the button centre, so the editor grows out of the button; quadrant 1 (editor lower right)
	 * uses (0.01, 0.01), its top-left corner.
	 */
	private static final float[] PIVOT_Y = { 0.99f, 0.01f, 0.01f, 0.99f };
	/** 按钮本身的宽和高 */
	public static final int BUTTON_WIDTH = DisplayUtil.dpToPx(
			GuideMasterApp.getInstance(), 26f), BUTTON_HEIGHT = BUTTON_WIDTH;
	/** 输入框的宽及与按钮的垂直偏移 */
	public static final int EDIT_WIDTH = DisplayUtil.dpToPx(
			GuideMasterApp.getInstance(), 90f), EDIT_OFFSET = EDIT_WIDTH;

	/**
	 * Top-left of the button in container pixels; only layoutAt assigns it.
	 */
	private int posX, posY;
	/**
	 * Posted on ACTION_DOWN with the long-press timeout, and removed by a real move or by the
	 * release.
	 */
	private Runnable longPressRunnable;

	/** 输入框显示与隐藏的缩放动画 */
	private ScaleAnimation showAnim, hideAnim;
	private EditText editText;
	private ScrollView scrollView;

	// 上一次及按下时手指的坐标
	private float lastRawX, lastRawY, downRawX, downRawY;

	/**
	 * Largest top-left the button may take, so that it stays fully inside the container; rebuilt
	 * together with parentSize by updateBounds.
	 */
	private Point maxPosition;

	/**
	 * center is the button centre that computeEditorPoint measures from, and editorPos is the
	 * editor top-left it returns.
	 */
	private Point center = new Point(), editorPos = new Point();

	/** 未找到合适角度时用于判断左右半边的偏移半径 */
	final double editorRadius = (BUTTON_WIDTH - (Math.sqrt(2) - 1) * EDIT_WIDTH) / 2;

	private OverAbsLayout container;
	private Point parentSize;

	/** 判定为移动的最小距离 */
	private final int touchSlop = 5;

	/** 输入框相对按钮的方向角 */
	private int angle = 150;
	/**
	 * quadrant is angle / 91, giving 0 to 3. lastQuadrant starts at -1 so the first
	 * prepareAnimations call always builds the animations.
	 */
	private int quadrant, lastQuadrant = -1; // 定位
	/** 长按消息 */
	final private Handler handler = new Handler();
	/** 开关状态 true表示不可移动 */
	private boolean locked = false;
	/** 是否已经移动。有些时候可能有轻微移动，作为判断点击事件 */
	private boolean moved = false;
	/**
	 * While this is null, no long-press runnable is ever posted or removed.
	 */
	private View.OnLongClickListener longClickListener;

	private Vibrator vibrator;

	/**
	 * Bounds are taken before layoutAt because it clamps against maxPosition, and the edit text
	 * must exist before layoutAt adds it to the container.
	 */
	public FloatButton(Context context, OverAbsLayout container,
			ScrollView scrollView, int x, int y) {
		super(context, null);
		updateBounds(container.getWidth(), container.getHeight());
		editText = new EditText(context);
		this.scrollView = scrollView;
		// 设置父容器调整监听
		this.container = container;
		this.container.setContainerListener(this);
		longPressRunnable = new Runnable() {

			@Override
			public void run() {
				// Vibrates for 50 ms and takes focus before calling the listener.
				if (longClickListener != null) {
					vibrator.vibrate(50);
					requestFocus();
					longClickListener.onLongClick(FloatButton.this);
				}
			}
		};
		vibrator = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);

		setPadding(0, 0, 0, 0);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		// 单选的按钮，可以根据是否按压状态选择不同的背景
		setFocusable(true);
		setFocusableInTouchMode(true);
		// A transparent button drawable hides the radio mark, so only the background and text
		// show.
		setButtonDrawable(android.R.color.transparent);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.floatbtn_bg_checked);
		setTextColor(getResources().getColorStateList(
				R.color.beautiful_image_text_color));
		setOnFocusChangeListener(this);

		editText.setBackgroundResource(R.drawable.floatbtn_edit_bg);
		editText.setMaxEms(200);
		// Input is capped at 35 characters; past 6 lines the text scrolls inside the box.
		editText.setFilters(new InputFilter[] { new LengthFilter(35) });
		editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		editText.setGravity(Gravity.LEFT | Gravity.TOP);
		editText.setOnFocusChangeListener(this);
		editText.setScroller(new Scroller(getContext()));
		editText.setMaxLines(6);
		editText.setVerticalScrollBarEnabled(true);
		editText.setMovementMethod(new ScrollingMovementMethod());
		editText.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		editText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		// While a finger is on the editor, the outer scroll view may not intercept, so vertical
		// drags scroll the text; ACTION_UP releases it. Returning false keeps the normal EditText
		// handling.
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollView.requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					scrollView.requestDisallowInterceptTouchEvent(false);
					break;
				}
				return false;
			}
		});
		layoutAt(true, x, y);
		// 控件初始
		if (!locked) {
			requestFocus();
			setChecked(true);
			showEditor();
		} else {
			editText.setKeyListener(null);
			hideEditor();
		}
	}

	// 放置按钮和编辑框：addView为true时添加到容器，否则只更新布局参数
	private void layoutAt(boolean addView, int x, int y) {
		// 按钮不能超出布局边界
		if (x > maxPosition.x) {
			x = maxPosition.x;
			CrashLogger.logError("new x(" + x + ") position beyond max bound");
		}
		if (y > maxPosition.y) {
			y = maxPosition.y;
			CrashLogger.logError("new y(" + y + ") position beyond max bound");
		}
		// 设定更新
		this.posX = x;
		this.posY = y;
		// 移动之后，更新
		center.set(posX + BUTTON_WIDTH / 2, posY + BUTTON_HEIGHT / 2);

		editorPos = computeEditorPoint();
		// True only from the constructor. Otherwise the existing AbsoluteLayout params are changed
		// in place and both views are asked to lay out again.
		if (addView) {
			AbsoluteLayout.LayoutParams parms = new AbsoluteLayout.LayoutParams(
					BUTTON_WIDTH, BUTTON_HEIGHT, posX, posY);
			AbsoluteLayout.LayoutParams editParms = new AbsoluteLayout.LayoutParams(
					EDIT_WIDTH, AbsoluteLayout.LayoutParams.WRAP_CONTENT, editorPos.x,
					editorPos.y);
			container.addView(this, parms);
			container.addView(editText, editParms);
		} else {
			// 编辑框定位
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
			AbsoluteLayout.LayoutParams editorParams = (AbsoluteLayout.LayoutParams) editText
					.getLayoutParams();

			params.x = posX;
			params.y = posY;
			editorParams.x = editorPos.x;
			editorParams.y = editorPos.y;
			// 重新布局
			requestLayout();
			editText.requestLayout();
		}

	}

	/** 判断是否超出范围 */
	private boolean isOutOfBounds(double x, double y) {
		// Points exactly on an edge count as inside.
		if (x < 0 || x > parentSize.x || y < 0 || y > parentSize.y) {
			return true;
		}
		return false;
	}

	private void updateBounds(int x, int y) {
		// 父容器大小
		parentSize = new Point(x, y);
		// 按钮左上角可取的最大位置
		maxPosition = new Point(x - BUTTON_WIDTH, y - BUTTON_HEIGHT);
	}

	/** 选择编辑框相对按钮的方位，返回编辑框的位置 */
	private Point computeEditorPoint() {
		// 计算要选择的位置
		boolean found = false;
		// Starting from the last accepted angle, the loop steps 5 degrees modulo 361 and keeps the
		// first angle whose quadrant holds the whole editor.
		for (int i = angle;; i = (i + 5) % 361) {
			// 中心点在范围内
			boolean inside = !isOutOfBounds(center.x, center.y);
			// 开始终点
			int a = i / 91 * 90, nextA = a + 90;
			double x, y;
			// 两边是否在范围外
			double startX = x = center.x + EDIT_WIDTH
					* Math.sin(Math.toRadians(a)), startY = y = center.y
					- EDIT_OFFSET * Math.cos(Math.toRadians(a));
			// A centre outside the container marks both ends as out, so no angle is accepted and
			// the fallback runs.
			boolean startFlag = !inside || isOutOfBounds(startX, startY);

			x = center.x + EDIT_WIDTH * Math.sin(Math.toRadians(nextA));
			y = center.y - EDIT_OFFSET * Math.cos(Math.toRadians(nextA));
			boolean nextFlag = !inside || isOutOfBounds(x, y);
			if (!startFlag && !nextFlag) {
				angle = i;
				found = true;
				break;
			}
			// 转回起始角度仍没有找到适合的位置，则停止。
			if (angle == (i + 5) % 361) {
				break;
			}
		}
		// 如果没有找到，则按按钮位于左半边还是右半边选择默认角度
		if (!found) {
			angle = 150;
			double x = center.x + editorRadius
					* Math.sin(Math.toRadians(angle));

			if (x > parentSize.x / 2) {
				angle = 250;
			}
		}

		// 根据象限计算编辑框左上角的位置
		int x = center.x;
		int y = center.y;
		int q = angle / 91;
		Point point = new Point(x, y);
		// The point becomes the editor's top-left: quadrant 0 is upper right, 1 lower right, 2
		// lower left and 3 upper left of the centre.
		switch (q) {
		case 0:// 右上
			point.y -= FloatButton.EDIT_OFFSET;
			break;
		case 1:// 右下
			break;
		case 2:
			point.x -= EDIT_WIDTH;
			break;
		case 3:
			point.x -= EDIT_WIDTH;
			point.y -= FloatButton.EDIT_OFFSET;
			break;
		}
		quadrant = q;
		return point;
	}

	/**
	 * 如果象限改变，则需要更新动画
	 */
	private void prepareAnimations() {
		// Animations are rebuilt only when the quadrant changes, because the pivot depends on it.
		if (quadrant != lastQuadrant) {
			// 可根据象限选择不同的放大动画
			float pivotX = PIVOT_X[quadrant], pivotY = PIVOT_Y[quadrant];
			showAnim = null;
			hideAnim = null;
			showAnim = new ScaleAnimation(0f, 1f, 0f, 1f,
					Animation.RELATIVE_TO_SELF, pivotX,
					Animation.RELATIVE_TO_SELF, pivotY);
			hideAnim = new ScaleAnimation(1f, 0f, 1f, 0f,
					Animation.RELATIVE_TO_SELF, pivotX,
					Animation.RELATIVE_TO_SELF, pivotY);
			showAnim.setDuration(150);
			hideAnim.setDuration(150);
			showAnim.setFillAfter(false);
			hideAnim.setFillAfter(false);
			lastQuadrant = quadrant;
		}
	}

	private void hideEditor() {
		// Does nothing unless the editor is visible, so repeated calls do not restart the
		// animation.
		if (editText.getVisibility() == View.VISIBLE) {
			prepareAnimations();
			editText.startAnimation(hideAnim);
			editText.setVisibility(View.GONE);
		}
	}

	private void showEditor() {
		// Visibility is set before the animation starts so that the scale-up is drawn.
		if (editText.getVisibility() == View.GONE) {
			prepareAnimations();
			editText.setVisibility(View.VISIBLE);
			editText.startAnimation(showAnim);
		}
	}

	/** 控件选中，设置选中状态 */
	public final void activate() {
		// Shows the editor only if it is hidden, then takes focus so onFocusChange brings both
		// views to the front.
		setChecked(true);
		if (editText.getVisibility() != View.VISIBLE) {
			showEditor();
		}
		requestFocus();
	}

	public void setContent(String content) {
		editText.setText(content);
	}

	/** 父容器大小改变要调整按钮和编辑框的位置 */
	@Override
	public final void onContainerResize(int w, int h) {
		// Recomputes the bounds from the new size and lays out again at the same position, which
		// may clamp it and pick a new editor quadrant.
		updateBounds(w, h);
		layoutAt(false, posX, posY);
	}

	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	public final String getContent() {
		return editText.getText().toString();
	}

	/** 将定位按钮和编辑框从父容器移除 */
	public final void detachViews() {
		container.removeView(this);
		container.removeView(editText);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The button and the editor both report here, so focus moving between them keeps the
		// editor open. The editor is raised first so the button is drawn above it. Once neither
		// has focus, the editor is hidden and the button unchecked.
		if (isFocused() || editText.isFocused()) {
			editText.bringToFront();
			bringToFront();
		} else {
			hideEditor();
			setChecked(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The scroll view may not intercept until the gesture ends, so a drag moves the button
			// rather than scrolling.
			scrollView.requestDisallowInterceptTouchEvent(true);
			// 取得手指按下时的坐标
			lastRawX = event.getRawX();
			lastRawY = event.getRawY();
			downRawX = lastRawX;
			downRawY = lastRawY;
			if (longClickListener != null) {
				handler.postDelayed(longPressRunnable,
						ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 锁定状态下不允许移动
			if (locked) {
				moved = false;
				break;
			}
			// Distance is measured from the down point and recomputed on each move. With a down x
			// of 100, x=104 is not a move, but x=106 is.
			moved = Math.abs(event.getRawX() - downRawX) >= touchSlop
					|| Math.abs(event.getRawY() - downRawY) >= touchSlop;
			// Each step adds the finger delta since the last event. A step that would leave
			// 0..maxPosition is skipped, but lastRawX/Y still advance, so later steps are measured
			// from the new finger spot.
			float tempX = getPosX() + event.getRawX() - lastRawX;
			float tempY = getPosY() + event.getRawY() - lastRawY;

			if (tempX >= 0 && tempX <= maxPosition.x && tempY >= 0
					&& tempY <= maxPosition.y) {
				layoutAt(false, (int) tempX, (int) tempY);
			}
			lastRawX = event.getRawX();
			lastRawY = event.getRawY();
			if (moved && longClickListener != null) {
				handler.removeCallbacks(longPressRunnable);
			}
			break;
		// Covers UP, CANCEL and any other action. A tap that did not move toggles the editor and
		// swaps the background and text colours to match.
		default:
			if (!moved) {
				// 已经选中。控制编辑框显示与隐藏
				setChecked(true);
				if (editText.getVisibility() == View.VISIBLE) {
					setBackgroundResource(R.drawable.floatbtn_bg_checked);
					setTextColor(getResources().getColorStateList(
							R.color.beautiful_image_text_color));
					hideEditor();
				} else {
					setBackgroundResource(R.drawable.floatbtn_bg_pressed);
					setTextColor(getResources().getColorStateList(
							R.color.floatbtn_text_front_color));
					showEditor();
				}
			}
			moved = false;
			scrollView.requestDisallowInterceptTouchEvent(false);
			if (longClickListener != null) {
				handler.removeCallbacks(longPressRunnable);
			}
			break;
		}
		// Passing the event to the superclass keeps RadioButton's own press and click handling.
		return super.onTouchEvent(event);
	}

	public void setOnLongPressedListener(View.OnLongClickListener l) {
		longClickListener = l;
	}

}
