/*
 * Builds a paged face chooser under a comment EditText once inflation finishes. The face groups
 * come from FaceCache.pages, and each becomes a seven-column GridView backed by a FaceAdapter. A
 * transparent placeholder page sits at each end, and selecting one makes the pager move back to
 * the nearest grid. A row of dots tracks the page. Tapping a face either sends a delete key to the
 * EditText or appends the character written in hex by the entry's text, and tapping the EditText
 * hides the chooser.
 */
package com.velnebex.guidemaster.ui.faceview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnebex.guidemaster.R;

import java.util.ArrayList;
import java.util.List;

public class FaceRelativeLayout extends RelativeLayout implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	ViewPager viewPager;
	private View faceChooser;
	private LinearLayout indicatorLayout;
	private EditText commentText;
	private ArrayList<View> pageViews;
	protected InputMethodManager inputManager;
	private Context context;
	private CorpusSelectedListener selectionListener;
	private List<FaceAdapter> adapters;
	/**
	 * One indicator per pager page, placeholders included, so a dot's index equals its pager
	 * position.
	 */
	ArrayList<ImageView> dots;
	private List<List<FaceEntry>> faceGroups;
	/**
	 * Index into adapters, kept at pager position minus one because pager page 0 is a placeholder.
	 */
	int currentPage = 0;

	public FaceRelativeLayout(Context context) {
		super(context);

		this.context = context;
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Adds a fixed 8 by 8 pixel dot with 10 pixel side margins for each page, and lights dot 1 to
	 * match the first grid the pager opens on. For example, 3 face groups give 5 pages and 5 dots,
	 * of which only dots 1 to 3 are visible.
	 */
	private void addDots() {
		dots = new ArrayList<ImageView>();
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView dot = new ImageView(context);
			dot.setBackgroundResource(R.drawable.d1);

			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
			mLayoutParams.leftMargin = 10;
			mLayoutParams.rightMargin = 10;
			mLayoutParams.width = 8;
			mLayoutParams.height = 8;
			indicatorLayout.addView(dot, mLayoutParams);
			// the first and last pages are empty placeholders, so their dots stay hidden
			if (i == 0 || i == pageViews.size() - 1) {
				dot.setVisibility(View.GONE);
			}
			if (i == 1) {
				dot.setBackgroundResource(R.drawable.d2);
			}
			dots.add(dot);
		}
	}

	/**
	 * Lights only the dot at the given pager position and resets the others. Starting at 1 leaves
	 * the hidden dot 0 untouched, and a position of 0 leaves every visible dot unlit.
	 */
	public final void setCurrentDot(int positon) {

		for (int i = 1; i < dots.size(); i++) {
			if (positon == i) {
				dots.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				dots.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Only the comment field is registered with this listener, and a tap on it hides the
		// chooser if it is showing.
		switch (v.getId()) {
		case R.id.comment_text:
			if (faceChooser.getVisibility() == VISIBLE) {
				faceChooser.setVisibility(GONE);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Read once here, so face groups added to FaceCache later are not shown in this view.
		faceGroups = FaceCache.getInstance().pages;
		viewPager = (ViewPager) findViewById(R.id.vp_contains);
		commentText = (EditText) findViewById(R.id.comment_text);
		indicatorLayout = (LinearLayout) findViewById(R.id.iv_image);

		commentText.setOnClickListener(this);
		faceChooser = findViewById(R.id.ll_facechoose);

		inputManager = (InputMethodManager) this.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The pages are a placeholder, then one grid per face group, then a second placeholder, so
		// grid i sits at pager position i + 1 and its adapter at adapters index i.
		pageViews = new ArrayList<View>();
		View nullView1 = new View(context);
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);

		adapters = new ArrayList<FaceAdapter>();
		for (int i = 0; i < faceGroups.size(); i++) {
			GridView view = new GridView(context);
			FaceAdapter adapter = new FaceAdapter(context, faceGroups.get(i));

			view.setAdapter(adapter);
			adapters.add(adapter);
			// Every grid shares this view as its click listener, and onItemClick chooses the
			// adapter by currentPage, not by the grid that was clicked.
			view.setOnItemClickListener(this);
			view.setNumColumns(7);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(5, 0, 5, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}

		View nullView2 = new View(context);
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);

		addDots();
		viewPager.setAdapter(new ViewPagerAdapter(pageViews));
		// The pager opens on the first grid. The page listener is attached only after this call,
		// so currentPage is set by hand to match.
		viewPager.setCurrentItem(1);
		currentPage = 0;
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// Example: selecting pager position 2 gives currentPage 1, the adapter for the
				// second face group.
				currentPage = position - 1;
				setCurrentDot(position);
				// bounce back from the empty placeholder pages at both ends
				if (position == dots.size() - 1 || position == 0) {
					// setCurrentDot has just lit a placeholder's dot, or none, so the dot of the
					// grid being returned to is lit here directly.
					if (position == 0) {
						viewPager.setCurrentItem(position + 1);
						dots.get(1).setBackgroundResource(R.drawable.d2);
					} else {
						viewPager.setCurrentItem(position - 1);
						dots.get(position - 1).setBackgroundResource(
								R.drawable.d2);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The position lies within the visible grid, so the entry comes from the adapter of the
		// current page.
		FaceEntry faceEntry = (FaceEntry) adapters.get(currentPage).getItem(position);
		if (faceEntry.getResId() == R.drawable.face_del_icon) {
			// A delete entry sends a single DEL key-down to the comment field, flagged as coming
			// from the soft keyboard.
			KeyEvent deleteKey = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
			this.commentText.dispatchKeyEvent(deleteKey);
		}
		if (TextUtils.isEmpty(faceEntry.getText()))
			return;
		FaceCache.getInstance();
		Context viewContext = this.getContext();
		int resId = faceEntry.getResId();
		String text = faceEntry.getText();
		SpannableString spannable;
		if (TextUtils.isEmpty(text)) {
			spannable = null;
		} else {
			// The face drawable is decoded and scaled to 35 by 35 pixels for an ImageSpan that
			// covers the whole text.
			Bitmap bitmap = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(viewContext.getResources(), resId),
					35, 35, true);
			ImageSpan span = new ImageSpan(viewContext, bitmap);
			spannable = new SpannableString(text);
			spannable.setSpan(span, 0, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// the entry text holds the emoji's code point in hex
		String s = new String(Character.toChars(Integer.parseInt(
				spannable.toString(), 16)));

		// spannable.toString() gives back the plain entry text, so the appended string comes from
		// parsing it. Example: text 263A parses to 0x263A and yields one char, a value above FFFF
		// yields a surrogate pair, and text that is not hex makes parseInt throw
		// NumberFormatException.
		commentText.append(s);
	}

	public static interface CorpusSelectedListener {
	}

	public void setOnCorpusSelectedListener(
			CorpusSelectedListener listener) {
		selectionListener = listener;
	}
}
