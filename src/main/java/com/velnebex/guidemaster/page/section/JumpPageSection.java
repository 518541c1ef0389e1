/*
 * Shows a page-jump panel with a page-number field, a total-page label, and confirm and back
 * controls. All clicks go through onClick: confirm with an empty field puts an error on the field;
 * otherwise it hides the keyboard, calls confirmListener and logs an analytics event. Back is
 * forwarded to backListener. Callers read the entered text with getPageText and fill the label
 * with setTotalPageCount.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseView;
import com.umeng.analytics.MobclickAgent;

public class JumpPageSection extends BaseView {
	private EditText pageEdit;
	private TextView totalPageText;
	private Button confirmButton;
	private View.OnClickListener backListener, confirmListener;
	private ImageView backImage;
	public JumpPageSection(Context context) {
		super(context, R.layout.section_jump_page);
		initViews();
	}
	
	public JumpPageSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.layout.section_jump_page, defStyle);
        initViews();
    }
	
	public JumpPageSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.section_jump_page);
        initViews();
    }
	
	public JumpPageSection(Context context, ViewGroup parentView) {
        super(context, R.layout.section_jump_page, parentView);
        initViews();
    }
	
	/**
	 * Each constructor calls this after super so that the inflated content view already holds
	 * these ids.
	 */
	private void initViews() {
		backImage = (ImageView)getContentView().findViewById(R.id.back_image);
		pageEdit = (EditText)getContentView().findViewById(R.id.page_edit);
		totalPageText = (TextView)getContentView().findViewById(R.id.total_page_text);
		confirmButton = (Button)getContentView().findViewById(R.id.confirm_btn);
		
		backImage.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}
	
	public final void showKeyboard() {
        // Focus is requested first because showSoftInput works on the view that has focus;
        // SHOW_FORCED asks for the keyboard even without a direct touch.
        pageEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)pageEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pageEdit, InputMethodManager.SHOW_FORCED);
    }
	
	public final void hideKeyboard() {
        pageEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) pageEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide request is made only while the input method is active.
        if (imm.isActive()) { 
            imm.hideSoftInputFromWindow(pageEdit.getApplicationWindowToken(), 0);
        }
    }
	
	public final String getPageText() {
		// Returns the raw field text with no parsing or range check, so it may be empty.
		return pageEdit.getText().toString();
	}
	
	@Override
	public void onClick(View v) {
		// The superclass sees the click before the confirm and back handling below.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.confirm_btn:
			if (TextUtils.isEmpty(pageEdit.getText())) {
				pageEdit.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_page_is_null));
			} else{
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(pageEdit.getApplicationWindowToken(), 0);
				
				if (confirmListener != null) {
					confirmListener.onClick(v);
					// The analytics event is logged only when a confirm listener exists and has
					// run.
					MobclickAgent.onEvent(getContext(), "topic_jumppage");
				}
			}
			break;
		case R.id.back_image:
			if (backListener != null) {
				backListener.onClick(v);
			}
			break;
		default:
			break;
		}
		
	}
	
	public void setBackClickListener(View.OnClickListener listenr) {
		backListener = listenr;
	}
	
	public void setConfirmClickListenr(View.OnClickListener listener) {
		confirmListener = listener;
	}
	
	public void setTotalPageCount(int pageCount) {
		// total_page is used as a format string with pageCount as its only argument, so for 12 the
		// label shows the template filled with 12.
		totalPageText.setText(String.format(GuideMasterApp.getInstance().getResources().getString(R.string.total_page), pageCount));
	}

}
