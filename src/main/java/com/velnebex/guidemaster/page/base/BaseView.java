/*
 * A FrameLayout base class whose constructors either inflate a layout into the view or attach a
 * given view, and keep that view as contentView. Each constructor also creates a Handler bound to
 * this view, so posted messages come back through handleMessage on the constructing thread's
 * Looper. Subclasses override handleMessage and onClick, which do nothing by default.
 */
package com.velnebex.guidemaster.page.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnebex.guidemaster.GuideMasterApp;

public class BaseView extends FrameLayout implements Handler.Callback,
		View.OnClickListener {
	private View contentView;
	public Handler handler;

	public BaseView(Context context, int layoutId) {
		super(context);
		this.contentView = LayoutInflater.from(this.getContext()).inflate(
				layoutId, this);
		this.contentView = contentView;
		handler = new Handler(this);
	}

	/**
	 * The layout is inflated with the parent's layout params but not attached, and the attach
	 * false passed on means the view is kept as contentView without being added to this frame.
	 */
	public BaseView(Context context, int layoutId, ViewGroup parent) {
		this(
				context,
				LayoutInflater.from(context).inflate(layoutId, parent, false),
				false);
	}

	public BaseView(Context context, AttributeSet attrs, int layoutId) {
		super(context, attrs);
		this.contentView = LayoutInflater.from(this.getContext()).inflate(
				layoutId, this);
		this.contentView = contentView;
		handler = new Handler(this);
	}

	public BaseView(Context context, AttributeSet attrs, int layoutId,
			int defStyle) {
		super(context, attrs, defStyle);
		this.contentView = LayoutInflater.from(this.getContext()).inflate(
				layoutId, this);
		this.contentView = contentView;
		handler = new Handler(this);
	}

	public BaseView(Context context, AttributeSet attr, View contentView) {
		super(context, attr);
		this.addView(contentView);
		this.contentView = contentView;
		handler = new Handler(this);
	}

	public BaseView(Context context, AttributeSet attr, View contentView,
			int defStyle) {
		super(context, attr, defStyle);
		this.addView(contentView);
		this.contentView = contentView;
		handler = new Handler(this);
	}

	public BaseView(Context context, View contentView, boolean attach) {
		super(context);
		if (attach) {
			this.addView(contentView);
		}
		this.contentView = contentView;
		handler = new Handler(this);
	}

	/**
	 * Reads strings through the application singleton's resources rather than a view's context, so
	 * it works without a view instance.
	 */
	public static String getStringRes(int resId) {
		return GuideMasterApp.getInstance().getResources().getString(resId);
	}

	public final View getContentView() {
		return contentView;
	}

	/**
	 * Returning false tells the Handler the message was not handled here.
	 */
	public boolean handleMessage(Message msg) {
		return false;
	}

	public void onClick(View v) {

	}
}
