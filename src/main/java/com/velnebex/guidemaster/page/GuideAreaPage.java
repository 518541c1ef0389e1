/*
 * Shows the guide area in a BrowserLayer, with a header button that opens a small dropdown to sort
 * it as hot, latest or by letter. Each choice logs an analytics event with its type, relabels the
 * header button, and loads the matching page key into the same layer. It also records the choice
 * in selectedType and closes the popup. The popup and its three radio buttons are built in
 * onCreate and share this activity's onClick.
 */
package com.velnebex.guidemaster.page;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.widget.CenterRadioButton;
import com.velnebex.guidemaster.ui.widget.MixedButton;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * @name 攻略区
 */
public class GuideAreaPage extends BaseActivity {

	private BrowserLayer browserLayer;
	private CenterRadioButton hotRadio;
	private CenterRadioButton latestRadio;
	private CenterRadioButton letterRadio;
	private PopupWindow popupWindow;
	private View popupView;
	private int selectedType = 0;
	private MixedButton menuButton;

	@Override
	public void onClick(View v) {
		HashMap<String,String> map = null;
		switch (v.getId()) {
		case R.id.first_mixed_btn:
			finish();
			break;
		case R.id.hot_radio:
			map = new HashMap<String, String>();
			map.put("type","hot");
			// All three choices use the same event name; only the "type" value tells them apart.
			MobclickAgent.onEvent(this,"allguide_choice",map);
			// The second id is a string resource, not a drawable like the first, and it matches
			// the page loaded just below.
			this.setImageButtons(new int[] {
					R.drawable.go_back_selector,
					R.string.popupwindow_guide_area_hot });
			browserLayer.loadUrl("news-hot", false);
			selectedType = 0;
			popupWindow.dismiss();
			break;
		case R.id.latest_radio:
			map = new HashMap<String, String>();
			map.put("type","new");
			MobclickAgent.onEvent(this,"allguide_choice",map);
			this.setImageButtons(new int[] {
					R.drawable.go_back_selector,
					R.string.popupwindow_guide_area_latest });
			browserLayer.loadUrl("news-latest", false);
			selectedType = 1;
			popupWindow.dismiss();
			break;
		case R.id.letter_radio:
			map = new HashMap<String, String>();
			map.put("type","letter");
			MobclickAgent.onEvent(this,"allguide_choice",map);
			this.setImageButtons(new int[] {
					R.drawable.go_back_selector,
					R.string.popupwindow_guide_area_letter });
			browserLayer.loadUrl("news-letter", false);
			selectedType = 2;
			popupWindow.dismiss();
			break;
		case R.id.second_mixed_btn:
			// The same header button toggles the popup: a second tap closes it.
			if (popupWindow.isShowing())
				popupWindow.dismiss();
			else {
				// The dropdown hangs from the header button, shifted by the two dimension
				// resources.
				popupWindow
						.showAsDropDown(
								menuButton,
								(int) getResources().getDimension(
										R.dimen.popupwindow_x_offset),
								(int) getResources().getDimension(
										R.dimen.popupwindow_y_offset));
			}

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts on the hot list, which matches the label given to the header button below and
		// selectedType's initial 0.
		browserLayer = new BrowserLayer(this, "news-hot");
		String pageTitle = GuideMasterApp.getInstance().getResources().getString(R.string.page_title_guide_area);
		this.initPageWithView(pageTitle, browserLayer, new int[] {
				R.drawable.go_back_selector,
				R.string.popupwindow_guide_area_hot });

		menuButton = (MixedButton) findViewById(R.id.second_mixed_btn);
		popupView = getLayoutInflater().inflate(R.layout.popupwindow_guide_area, null,
				true);
		hotRadio = (CenterRadioButton) popupView.findViewById(R.id.hot_radio);
		latestRadio = (CenterRadioButton) popupView
				.findViewById(R.id.latest_radio);
		letterRadio = (CenterRadioButton) popupView
				.findViewById(R.id.letter_radio);

		// The radios report to this activity's onClick, which is why their ids are handled there.
		hotRadio.setOnClickListener(this);
		latestRadio.setOnClickListener(this);
		letterRadio.setOnClickListener(this);

		// the popup is square
		int size = DisplayUtil.dpToPx(this, 100.0F);
		popupWindow = new PopupWindow(popupView, size, size, true);
		// A PopupWindow needs a background drawable for outside touches and the back key to
		// dismiss it. Because focusable is set in the constructor, the popup also takes key input
		// while open.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupAnimationRight);
	}
}
