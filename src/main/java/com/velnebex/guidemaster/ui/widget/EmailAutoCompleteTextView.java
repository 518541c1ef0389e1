/*
 * An email field that suggests a fixed list of domain suffixes and checks the address format.
 * initView sets up the suffix adapter and a focus listener. performFiltering narrows the
 * suggestions to the part of the text from the '@' on, the adapter shows each suggestion as a full
 * address, and replaceText writes the chosen suffix after the local part. The same pattern drives
 * both the toast on focus loss and isInvalidEmail.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.LoginPage;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailAutoCompleteTextView extends AutoCompleteTextView {

	/**
	 * Email 后缀
	 */
	private final String[] suffixes = new String[] { "@163.com", "@qq.com", "@gmail.com", "@hotmail.com" };

	// 邮箱正则表达式
	private final Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+\\.?$");

	private Context context;

	public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		this.context = context;
	}

	public EmailAutoCompleteTextView(Context context) {
		super(context);
		initView(context);
		this.context = context;
	}

	public EmailAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		this.context = context;
	}

	private void initView(Context context) {
		setDropDownBackgroundResource(R.drawable.auto_complete_text_view_selector);
		setAdapter(new SuffixAdapter(context, suffixes));
		setThreshold(1); // 自动提示起始位置
		// This replaces any focus listener set earlier, and a later setOnFocusChangeListener call
		// drops both behaviors below.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if(context instanceof LoginPage){
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("type", "email");
						MobclickAgent.onEvent(context, "login_mugi", map);
					}
					String name = getText().toString();
					if (!"".equals(name)) {
						// Re-runs filtering when focus returns, so suggestions reappear for text
						// already typed.
						performFiltering(name, 0);
					}
				}
				else{
					String name = ((EmailAutoCompleteTextView)v).getText().toString();
					if(!TextUtils.isEmpty(name)){
						Matcher matcher = emailPattern.matcher(name);
					
						if (!matcher.find()){
							Toast.makeText(context, context.getString(R.string.error_email_format_not_match), Toast.LENGTH_SHORT).show();
						}
						
					}
					
				}
			}
		});

	}

	/**
	 * 判断邮箱格式是否不合法
	 */
	public final boolean isInvalidEmail() {
		String email = getText().toString();
		return email == null ? true : !emailPattern.matcher(email).find();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the suggestion list as wide as the field after each measure.
		setDropDownWidth(getMeasuredWidth());
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		String filterText = text.toString();
		int atIndex = filterText.indexOf("@");

		if (atIndex == -1) {
			// Without an '@', text made only of letters, digits and underscores filters on "@",
			// which every suffix starts with, so all four show. 'tom.lee' fails this check and
			// closes the list.
			if (filterText.matches("^[a-zA-Z0-9_]+$")) {
				super.performFiltering("@", keyCode);
			} else {
				dismissDropDown();
			}
		} else {
			// With an '@', only the part from it onward filters, so 'tom@g' filters on '@g' and
			// leaves '@gmail.com'.
			super.performFiltering(filterText.substring(atIndex), keyCode);
		}
	}

	@Override
	protected void replaceText(CharSequence text) {
		String fullText = getText().toString();
		int atIndex = fullText.indexOf("@");
		String newText = atIndex == -1 ? fullText : fullText.substring(0, atIndex);
		newText += text;
		super.replaceText(newText);
	}

	/**
	 * 自动识别列表的适配器对象类
	 */
	private final class SuffixAdapter extends ArrayAdapter<String> {

		public SuffixAdapter(Context context, String[] suffixes) {
			super(context, R.layout.item_auto_complete, suffixes);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_auto_complete, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.content_textView);
			String content = EmailAutoCompleteTextView.this.getText().toString();
			int atIndex = content.indexOf("@");
			// Each row previews the whole address: the current local part followed by that row's
			// suffix.
			content = atIndex != -1 ? content.substring(0, atIndex) + getItem(position) : content + getItem(position);

			tv.setText(content);
			return convertView;
		}
	}

}
