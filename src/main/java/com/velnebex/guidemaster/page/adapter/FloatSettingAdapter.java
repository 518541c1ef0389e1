/*
 * Lists guide items, each with an icon, a text label and an on/off switch drawn as a toggle plus a
 * separate thumb image. The switch state is read from the item's step count (1 is on, anything
 * else off). Flipping it writes 0 or 1 back, moves and animates the thumb, and saves the item
 * through the game package DAO at once. Tapping the thumb flips the toggle, so both paths end in
 * the same listener. The last row gets an extra margin on every side.
 */
package com.velnebex.guidemaster.page.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.dao.GamePkgDao;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.util.DisplayUtil;

import java.util.List;

public final class FloatSettingAdapter extends BaseAdapter {

	Context context;
	GamePkgDao dao;
	private List<GuideItem> entities;
	private LayoutInflater inflater;

	/**
	 * Scratch flag set from the current item at the start of each getView call and read only later
	 * in that same call.
	 */
	private boolean checked = false;

	public FloatSettingAdapter(Context context, List<GuideItem> entities) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.entities = entities;

		dao =  GuideMasterApp.getInstance().getDbManager().getGamePkgDao();
	}

	@Override
	public final int getCount() {
		return entities.size();
	}

	@Override
	public final Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row and holder are inflated on every call and convertView is not reused, so each
		// bind starts from the layout's default params and the added rules never pile up.
		final GuideItem entity = entities.get(position);

		final FloatSettingViewHolder holder = new FloatSettingViewHolder();
		convertView = inflater.inflate(R.layout.item_float_setting_list, null);
		holder.bannerImage = (ImageView) convertView
				.findViewById(R.id.banner_image);
		holder.nameText = (TextView) convertView.findViewById(R.id.name_textView);
		holder.toggleThumb = (ImageView) convertView.findViewById(R.id.toggle_button);
		holder.toggle = (ToggleButton)convertView.findViewById(R.id.toggle);
		convertView.setTag(holder);

		holder.bannerImage.setImageDrawable(entity.getIcon());
		// The label shows the item's cover URL value.
		holder.nameText.setText(entity.getCoverUrl());
		if (entity.getStepCount() == 1) {
			checked = true;
			holder.toggle.setChecked(true);
		} else {
			checked = false;
			holder.toggle.setChecked(false);
		}
		// Checked: the thumb's left edge is aligned to the toggle and the toggle's text sits
		// right; unchecked mirrors this with the right edge and left-aligned text.
		if (checked) {
			RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) holder.toggleThumb
					.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_RIGHT, -1);
			lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.toggle);
			holder.toggleThumb.setLayoutParams(lp);
			holder.toggleThumb.setImageResource(R.drawable.toggle_thumb);
			holder.toggle.setGravity(Gravity.RIGHT
					| Gravity.CENTER_VERTICAL);
		} else {
			RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) holder.toggleThumb
					.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.toggle);
			lp.addRule(RelativeLayout.ALIGN_LEFT, -1);
			holder.toggleThumb.setLayoutParams(lp);
			holder.toggleThumb.setImageResource(R.drawable.toggle_thumb);
			holder.toggle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) holder.toggleThumb
						.getLayoutParams();
				if (isChecked) {

					entity.setStepCount(1);
					lp.addRule(RelativeLayout.ALIGN_RIGHT, -1);
					lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.toggle);
					holder.toggleThumb.setLayoutParams(lp);
					holder.toggleThumb.setImageResource(R.drawable.toggle_thumb);
					holder.toggle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					// Starts 40dp to the right of the thumb's new place and slides back to it over
					// 200 ms; the unchecked branch starts 40dp to the left instead.
					Animation animation = new TranslateAnimation(DisplayUtil.dpToPx(context, 40.0F), 0,
							0, 0);
					animation.setDuration(200);
					holder.toggleThumb.startAnimation(animation);
				} else {

					entity.setStepCount(0);
					lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.toggle);
					lp.addRule(RelativeLayout.ALIGN_LEFT, -1);
					holder.toggleThumb.setLayoutParams(lp);
					holder.toggleThumb.setImageResource(R.drawable.toggle_thumb);
					holder.toggle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					Animation ta = new TranslateAnimation(DisplayUtil.dpToPx(context, -40.0F), 0, 0, 0);
					ta.setDuration(200);
					holder.toggleThumb.startAnimation(ta);
				}

				 // Saves after every change, on either branch, so the stored step count follows
				 // the switch.
				 dao.updateGamePkg(entity);
			}
		});
		holder.toggleThumb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// toggle() changes the checked state, which runs the listener above, so a thumb
				// tap also saves the item.
				holder.toggle.toggle();
			}
		});
		// Last row only: content_linear gets MATCH_PARENT width and height, with the
		// common_child_offset dimension as the margin on all four sides.
		if(position == entities.size()-1){

			int margin = (int) context.getResources().getDimension(
					R.dimen.common_child_offset);
			View ll = convertView
					.findViewById(R.id.content_linear);
			LinearLayout.LayoutParams pj = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			pj.setMargins(margin, margin, margin, margin);
			ll.setLayoutParams(pj);
		}
		return convertView;
	}

	/**
	 * Holds one row's views for the listeners created in getView; it is also set as the row's tag.
	 */
	static final class FloatSettingViewHolder {
		ImageView bannerImage;
		TextView nameText;
		ToggleButton toggle;
		ImageView toggleThumb;
	}

}
