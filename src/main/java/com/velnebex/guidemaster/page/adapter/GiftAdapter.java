/*
 * Shows gift offers as banner rows, or one status row when the gift list is empty: the count is
 * then 1, and view type 1 selects a shared view whose icon reports no network, a load failure or
 * no data. Gift rows size the banner from the screen width at a fixed ratio and state whether the
 * gift was received, cannot be received, or how much remains. Callers supply the gifts, the total
 * count that marks the last row, and the failure flag.
 */
package com.velnebex.guidemaster.page.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class GiftAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<GiftPojo> gifts;
	private RelativeLayout errorView;
	private boolean loadFailed;

	/**
	 * Width divided by height; a 1044 px target width gives a banner (int)(1044 / 2.897436) = 360
	 * px tall.
	 */
	private float aspectRatio = 2.897436f; // 图片的长宽固定比例
	/**
	 * Compared with the position in bindView to give the last row extra bottom padding; it is not
	 * derived from the gift list.
	 */
	private int totalCount;

	public GiftAdapter(Context context, ArrayList<GiftPojo> gifts) {
		this.context = context;
		this.gifts = gifts;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getItemViewType(int position) {
		// Type 1 (status view) for every position when there are no gifts, else type 0.
		return gifts.size() == 0 ? 1 : 0;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	public final GiftPojo getGift(int position) {
		// -1 is read as 0; any other out-of-range index reaches ArrayList.get and throws.
		int innerPosition = position == -1 ? 0 : position;
		return gifts.get(innerPosition);
	}

	/**
	 * Read once by createErrorView, which clears it after showing the failure icon.
	 */
	public final void markLoadFailed() {
		loadFailed = true;
	}

	@Override
	public final int getCount() {
		return gifts.size() == 0 ? 1 : gifts.size();
	}

	@Override
	public final Object getItem(int position) {
		position = position == -1 ? 0 : position;
		return gifts.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);

		if (convertView == null) {
			switch (viewType) {
			case 0:
				GiftViewHolder holder = new GiftViewHolder();
				convertView = inflater.inflate(R.layout.item_game_gift, null);
				holder.bannerImage = (ImageView) convertView
						.findViewById(R.id.banner_image);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.title_textView);
				holder.messageText = (TextView) convertView
						.findViewById(R.id.message_textView);
				holder.validTimeText = (TextView) convertView
						.findViewById(R.id.valid_time_textView);

				bindView(position, convertView, holder);
				convertView.setTag(holder);
				break;
			case 1:
				// The shared status view is returned for both new and recycled rows and stretched
				// to the list's measured height so that it fills the list.
				convertView = createErrorView();
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight()));
				break;
			}

		} else {
			switch (viewType) {
			case 0:
				bindView(position, convertView, (GiftViewHolder) convertView
						.getTag());
				break;
			case 1:
				convertView = createErrorView();
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight()));
				break;
			}

		}

		return convertView;
	}

	private void bindView(int position, View convertView, GiftViewHolder holder) {
		// Banner width is the screen width less 12dp; the height follows from aspectRatio.
		int targetWidth = context.getResources().getDisplayMetrics().widthPixels
				- DisplayUtil.dpToPx(context, 12);
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) holder.bannerImage
				.getLayoutParams();
		lp.height = (int) (targetWidth / aspectRatio);

		// Top padding is reused for left and right too. The row whose position equals totalCount -
		// 1 gets 45dp at the bottom and every other row gets 0, because recycled rows keep their
		// earlier padding.
		int padding = convertView.getPaddingTop();
		if (position == totalCount - 1) {
			convertView.setPadding(padding, padding, padding, DisplayUtil.dpToPx(context, 45));
		} else {
			convertView.setPadding(padding, padding, padding, 0);
		}

		position = position == -1 ? 0 : position;
		GiftPojo gift = gifts.get(position);

		ImageLoader.getInstance().display(gift.bannerUrl, holder.bannerImage);

		holder.titleText.setText(gift.title);

		// Received wins over everything else. Otherwise a gift with none left, or past its end
		// time, cannot be received, and only then is the remaining percent shown as HTML.
		if (gift.isReceived == 1) {
			holder.messageText.setText(context
					.getString(R.string.gift_received));

		} else {
			if (gift.remainCount == 0 || isExpired(position))
				holder.messageText.setText(context
						.getString(R.string.gift_can_not_receive));
			else
				holder.messageText.setText(Html.fromHtml(String.format(context
						.getString(R.string.gift_remain_count),
						gift.remainPercent)));
		}

		// Takes the first ten characters of each time, so both strings must be at least that long,
		// as in the yyyy-MM-dd HH:mm form that isExpired parses.
		holder.validTimeText.setText(context.getString(R.string.gift_receive_time, gift.startTime.substring(0,10), gift.endTime.substring(0,10)));
	}

	private RelativeLayout createErrorView() {
		// Inflated once and then reused, so every status row is this same view.
		if (errorView == null) {
			errorView = (RelativeLayout) inflater.inflate(
					R.layout.item_error_page, null);
		}
		// Icon priority: no network first, then a recorded load failure, then no data.
		if (!DeviceUtil.isNetworkAvailable()) {
			((ScaleRadioButton) errorView.getChildAt(0))
					.setCompoundDrawables(
							null,
							context.getResources().getDrawable(
									R.drawable.network_not_available), null,
							null);
		} else if (loadFailed) {
			((ScaleRadioButton) errorView.getChildAt(0))
					.setCompoundDrawables(null, context.getResources()
							.getDrawable(R.drawable.loaded_error), null, null);
			loadFailed = false;

		} else {
			((ScaleRadioButton) errorView.getChildAt(0))
					.setCompoundDrawables(null, context.getResources()
							.getDrawable(R.drawable.no_data_icon), null, null);
		}

		return errorView;
	}

	private boolean isExpired(int position) {
		// An end time equal to now already counts as expired; an unparsable one is logged and also
		// counted as expired.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date endDate;
		Date nowDate;
		position = position == -1 ? 0 : position;
		GiftPojo gift = gifts.get(position);
		try {
			endDate = format.parse(gift.endTime);
			nowDate = new Date(System.currentTimeMillis());
			if (endDate.getTime() <= nowDate.getTime())
				return true;
		} catch (ParseException e) {
			CrashLogger.logError("parse date error:" + e.getMessage());
			return true; // date parse fail, we deem it expired
		}
		return false;
	}

	static final class GiftViewHolder {
		ImageView bannerImage;
		TextView titleText;
		TextView messageText;
		TextView validTimeText;
	}

	public final void setGifts(ArrayList<GiftPojo> gifts) {
		this.gifts = gifts;
		notifyDataSetChanged();
	}

	public final void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
