/*
 * A radio button that does all its own drawing: onDraw never calls the superclass, so neither the
 * radio mark nor the default text is painted. With no text, it centres a left and a right drawable
 * side by side. With text, it draws an icon at a fixed left offset followed by the text. The
 * constructor reads three drawables by index from the app's CompoundButton styleable, and
 * measureDrawable fits each one to the view height while keeping its aspect ratio.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.velnebex.guidemaster.R;

public class LeftRadioButton extends RadioButton{

	
	public Drawable rightDrawable, textDrawable;
	Drawable leftDrawable;
	/**
	 * Used to keep the text-mode icon to about 90% of the view height.
	 */
	final float scale = 0.9f;
	/**
	 * When nonzero, this replaces the compound drawable padding between the icon and the text.
	 */
	private int textPadding;
	
	public LeftRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Indexes 0, 1 and 2 become the left, text and right drawables in that order.
		TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
		leftDrawable = att.getDrawable(0);
		textDrawable = att.getDrawable(1);
		rightDrawable = att.getDrawable(2);
	
		att.recycle();
	}
	
	public final class DrawableSize{
		int scaledWidth;
		int scaledHeight;
		int intrinsicWidth;
		int intrinsicHeight;
	}
	
	/**
	 * The height is capped at h+p and the width scaled in proportion. For example, an intrinsic
	 * size of 40x20 with h+p=16 gives 16 high and (16/20)*40=32 wide.
	 */
	private DrawableSize measureDrawable(Drawable d ,int h,int p){
		DrawableSize s = new DrawableSize();
		s.intrinsicHeight = d.getIntrinsicHeight();
		s.intrinsicWidth = d.getIntrinsicWidth();
		s.scaledHeight = Math.min(s.intrinsicHeight, h+p);
		s.scaledWidth = (int)(((float)s.scaledHeight / s.intrinsicHeight)* s.intrinsicWidth);
		
		return s;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		String buttonText = getText().toString();
		final int height = getHeight();
		final int width = getWidth();
		
		// Drawing happens only in one of these two cases; otherwise nothing is drawn.
		if(TextUtils.isEmpty(buttonText) && rightDrawable != null && leftDrawable != null){
			leftDrawable.setState(getDrawableState());
			DrawableSize leftDrawableSize = measureDrawable(leftDrawable, height, 0);
			DrawableSize rightDrawableSize = measureDrawable(rightDrawable, height, 0);
			
			int leftTop = (height - leftDrawableSize.scaledHeight)/2;
			int rightTop = (height - rightDrawableSize.scaledHeight)/2;
			
			// For example, a width of 200 with drawable widths of 40 and 60 gives an offset of 50,
			// so the left drawable spans 50..90 and the right one starts at 90 plus the compound
			// padding.
			int offset = (width - leftDrawableSize.scaledWidth - rightDrawableSize.scaledWidth)/2;
			
			int rightLeft = offset+leftDrawableSize.scaledWidth+this.getCompoundDrawablePadding();
			int rightRight = rightLeft + rightDrawableSize.scaledWidth;
			int rightBottom = rightTop + rightDrawableSize.scaledHeight;
			
			rightDrawable.setBounds(rightLeft, rightTop, rightRight, rightBottom);
			rightDrawable.draw(canvas);
			
			int lefLeft = offset;
			int leftRight = offset + leftDrawableSize.scaledWidth;
			int leftBottom = leftTop + leftDrawableSize.scaledHeight;
			
			leftDrawable.setBounds(lefLeft, leftTop, leftRight, leftBottom);
			leftDrawable.draw(canvas);
		} else if(!TextUtils.isEmpty(buttonText) && textDrawable != null){
			textDrawable.setState(getDrawableState());
			TextPaint tp = getPaint();
			tp.measureText(buttonText);
			
			int textLeft;
			
			// For example, a height of 60 gives a=3, so the icon may be at most 54 high.
			int a = (int) ((1 - scale) * height);
			a = a/2;
			
			DrawableSize leftDrawableSize = measureDrawable(textDrawable, height, -2 * a);


			int textTop =   a;
					
			// scaledHeight never exceeds intrinsicHeight because of the min in measureDrawable, so
			// the icon ends up vertically centred.
			if(leftDrawableSize.scaledHeight <= leftDrawableSize.intrinsicHeight){
				 textTop = (height - leftDrawableSize.scaledHeight) / 2;
			}
			 
			int padding = this.getCompoundDrawablePadding();
			
			if(textPadding != 0){
				padding = textPadding;
			}
			
			textLeft = (int) getResources().getDimension(R.dimen.floatwin_radio_group_tb_offset);
			
			int textRight = textLeft + leftDrawableSize.scaledWidth;
			
			int drawableRight = textRight;
			
			int textBottom = textTop + leftDrawableSize.scaledHeight;
			
			this.textDrawable.setBounds(textLeft, textTop, textRight, textBottom);
			this.textDrawable.draw(canvas);
			
			drawableRight+=padding;
			// This centres the text vertically. For example, a height of 60, an ascent of -20 and
			// a descent of 6 give a baseline of 30 + 7 = 37.
			int baseline = (int) (height / 2 -(tp.descent() + tp.ascent()) / 2f);
			Paint paint = getPaint();
			paint.setColor(getCurrentTextColor());
			canvas.drawText(buttonText, drawableRight, baseline, paint);
		}
	}

}
