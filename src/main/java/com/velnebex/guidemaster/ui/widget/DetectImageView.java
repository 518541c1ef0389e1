/*
 * An ImageView that calls an optional OnImageChangedListener after each image or background setter
 * overridden here, once the superclass has applied the change. The listener is null until
 * setImageChangeListener is called, so changes made before that, or after passing null, are not
 * reported.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片或背景改变时通知监听器的ImageView
 */
public class DetectImageView extends ImageView {

	/**
	 * Holds at most one listener; setting another one replaces it.
	 */
	OnImageChangedListener imageChangeListener;

	public DetectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public DetectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetectImageView(Context context) {
		super(context);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);

		if (imageChangeListener != null)
			imageChangeListener.onImageChanged();
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);

		if (imageChangeListener != null)
			imageChangeListener.onImageChanged();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		if (imageChangeListener != null)
			imageChangeListener.onImageChanged();
	}

	/**
	 * Set image change listener.
	 */
	public void setImageChangeListener(OnImageChangedListener listener) {
		this.imageChangeListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		if (imageChangeListener != null)
			imageChangeListener.onImageChanged();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);

		if (imageChangeListener != null)
			imageChangeListener.onImageChanged();
	}

	/**
	 * Takes no arguments, so a listener reads the new image or background from the view itself.
	 */
	public static interface OnImageChangedListener {
		void onImageChanged();
	}

}
