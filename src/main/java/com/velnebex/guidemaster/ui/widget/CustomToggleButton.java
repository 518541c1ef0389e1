/*
 * A switch built from an inflated layout holding a ToggleButton and a thumb image, which this
 * container keeps in step. All touches are intercepted here, so the children never get them, and a
 * click anywhere on the container calls toggle, which flips the stored state through setChecked.
 * setChecked moves the thumb by changing its RelativeLayout rules and sets the toggle's gravity
 * and checked state. It then optionally slides the thumb and finally notifies the listener.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.util.DisplayUtil;

/**
 * @Description: 自定义开取按钮控件
 */
public class CustomToggleButton extends RelativeLayout implements View.OnClickListener, Checkable
{

	// 选中状态
	private boolean checked;

	// 按钮组件
	private ToggleButton toggleButton;

	// 选择按钮
	private ImageView thumbImage;

	// 上下文
	private Context context;

	// 开取状态切换监听器
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;

	public CustomToggleButton(final Context context)
	{
		this(context, null);
	}

	public CustomToggleButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
		// Attaching to this view with attachToRoot true lets the findViewById calls below find the
		// toggle and the thumb.
		LayoutInflater.from(context).inflate(R.layout.widget_toggle_button, this, true);

		toggleButton = (ToggleButton) findViewById(R.id.toggle);
		thumbImage = (ImageView) findViewById(R.id.thumb_image);

		setOnClickListener(this);

	}

	/**
	 * 状态获取
	 */
	@Override
	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(final View v)
	{
		toggle();
	}

	/**
	 * 拦截触摸事件
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		// Returning true for every event sends all touches to this view's own handling, where its
		// click listener calls toggle.
		return true;
	}

	/**
	 * 设置切换状态
	 */
	@Override
	public void setChecked(final boolean checked)
	{
		setChecked(checked, true);
	}

	public void setChecked(final boolean checked, final boolean animated)
	{
		this.checked = checked;

		// 设置位置
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
		// Checked aligns the thumb with the toggle's left edge, and unchecked aligns it with the
		// right edge; both states use the same image.
		if (this.checked)
		{
			params.addRule(ALIGN_RIGHT, -1);
			params.addRule(ALIGN_LEFT, R.id.toggle);

			// 设置位置
			thumbImage.setLayoutParams(params);

			// 设置按钮图片
			thumbImage.setImageResource(R.drawable.toggle_thumb);

			// toggle按钮选中样式
			toggleButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

			if (animated)
			{
				// 动画
				TranslateAnimation animation = new TranslateAnimation(DisplayUtil.dpToPx(context, 40), 0, 0, 0);
				// The thumb starts 40dp to the right of its new place and slides back over 200 ms,
				// after the layout rules have already moved it.
				animation.setDuration(200);
				thumbImage.startAnimation(animation);
			}

			toggleButton.setChecked(this.checked);
		} else
		{
			params.addRule(ALIGN_RIGHT, R.id.toggle);
			params.addRule(ALIGN_LEFT, -1);

			// 设置位置
			thumbImage.setLayoutParams(params);

			// 设置按钮图片
			thumbImage.setImageResource(R.drawable.toggle_thumb);

			// toggle按钮没选中样式
			toggleButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			if (animated)
			{
				// 动画
				TranslateAnimation animation = new TranslateAnimation(DisplayUtil.dpToPx(context, -40), 0, 0, 0);
				animation.setDuration(200);
				thumbImage.startAnimation(animation);
			}

			toggleButton.setChecked(this.checked);
		}

		// 状态改变监听
		if (checkedChangeListener != null)
		{
			// Called on every setChecked, even when the value did not change, with the inner
			// ToggleButton as the button argument.
			checkedChangeListener.onCheckedChanged(toggleButton, this.checked);
		}
	}

	/**
	 * 切换状态
	 */
	@Override
	public void toggle()
	{
		setChecked(!checked);
	}

	/**
	 * 设置开关状态监听事件
	 * 
	 * @param listener
	 *            开关状态监听事件
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		this.checkedChangeListener = listener;
	}

}
