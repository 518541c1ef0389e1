/*
 * Draws a percentage progress ring made of three parts: a full stroked circle, an arc that starts
 * at twelve o'clock and sweeps clockwise in proportion to progress, and the value as centered
 * text. Both constructors create three anti-aliased paints and pass either defaults or XML
 * attribute values to applyAttributes, which configures the paints once. setProgress clamps and
 * stores the value, then invalidates so that onDraw reads it. onDraw, onMeasure and setProgress
 * are all synchronized on the view.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velnebex.guidemaster.R;

/**
 * @Description: 自定义进度条，必须默认从12点钟方向开始，并顺时针转
 */

public class CircularProgressBar extends View
{

	// 圆形边线画笔
	private Paint circlePaint;

	// 进度画笔
	private Paint arcPaint;

	// 文本画笔
	private Paint textPaint;

	// 进度条的值
	private int progress;

	// 画笔的宽度（默认8dp）
	private int strokeWidth;

	public CircularProgressBar(final Context context)
	{
		super(context);

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// The defaults are an 8dp stroke, a gray ring, black arc and text, 14dp text and normal
		// style. Adding 0.5 before the int cast rounds dp to the nearest pixel.
		applyAttributes((int) (8*getContext().getResources().getDisplayMetrics().density+0.5f), Color.GRAY, Color.BLACK, Color.BLACK, (int) (14*getContext().getResources().getDisplayMetrics().density+0.5f), 0);
	}

	public CircularProgressBar(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar);

		final int strokeWidth = a.getDimensionPixelSize(0, (int) (8*getContext().getResources().getDisplayMetrics().density+0.5f));
		final int circleColor = a.getColor(1, Color.GRAY);
		final int arcColor = a.getColor(2, Color.BLACK);
		final int textColor = a.getColor(3, Color.BLACK);
		final int textSize = a.getDimensionPixelSize(4, (int) (14*getContext().getResources().getDisplayMetrics().density+0.5f));
		// Attributes are read by index in this order: stroke width, ring color, arc color, text
		// color, text size, text style. Their defaults match the one-argument constructor.
		final int textStyle = a.getInt(5, 0);
		a.recycle();

		applyAttributes(strokeWidth, circleColor, arcColor, textColor, textSize, textStyle);

	}

	/**
	 * 属性设置
	 */
	private void applyAttributes(int strokeWidth, int circleColor, int arcColor, int textColor, int textSize, int textStyle)
	{
		setBackgroundColor(Color.TRANSPARENT);

		this.strokeWidth = strokeWidth;

		// 属性设置
		circlePaint.setStrokeWidth(strokeWidth);
		circlePaint.setStyle(Style.STROKE);
		circlePaint.setColor(circleColor);

		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setStyle(Style.STROKE);
		arcPaint.setColor(arcColor);

		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Align.CENTER);

		// Only style value 1 switches to bold; any other value keeps the paint's default typeface.
		if (textStyle == 1)
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);

	}

	@Override
	protected synchronized void onDraw(final Canvas canvas)
	{
		final int viewWidth = getWidth();
		final int halfStrokeWidth = strokeWidth / 2;
		// The radius comes from the width alone, minus half the stroke so the stroke stays inside
		// the padding. Width 200, no padding and stroke 16 give radius 92 and center (100, 100).
		final float radius = (viewWidth - getPaddingLeft() - getPaddingRight()) / 2 - halfStrokeWidth;
		final float x = getPaddingLeft() + halfStrokeWidth + radius;
		// Angle 270 is twelve o'clock on the canvas, and the sweep uses integer math. Progress 37
		// sweeps 37 * 360 / 100 = 133 degrees inside the rectangle from (8, 8) to (192, 192).
		final float y = getPaddingTop() + halfStrokeWidth + radius;

		// 画圆
		canvas.drawCircle(x, y, radius, circlePaint);

		// 画出进度
		canvas.drawArc(new RectF(getPaddingLeft() + halfStrokeWidth, getPaddingTop() + halfStrokeWidth, x + radius, y + radius), 270, progress * 360 / 100, false,
				arcPaint);

		// 计算文字垂直中心
		int baseline = (int) (getHeight() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2));
		canvas.drawText(progress + "%", x, baseline, textPaint);

	}

	@Override
	protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// 宽高为 AT_MOST 时使用默认的 60dp
		int size = (int) (60*getContext().getResources().getDisplayMetrics().density+0.5f);
		// AT_MOST, the usual mode for wrap_content, becomes an exact 60dp side; EXACTLY and
		// UNSPECIFIED specs pass through unchanged.
		final int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST
				? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : widthMeasureSpec;
		final int heightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
				? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : heightMeasureSpec;
		super.onMeasure(widthSpec, heightSpec);
	}

	public synchronized void setProgress(final int progress)
	{
		// Values above 100 are clamped to 100, and other values are stored as given. An unchanged
		// value skips the redraw.
		if (progress != this.progress)
		{
			if (progress > 100)
				this.progress = 100;
			else
				this.progress = progress;
			invalidate();
		} 
	}

}
