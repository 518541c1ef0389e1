/*
 * Backs a picture editor list or grid with one slot per picture wrapper, plus a trailing
 * add-picture slot. Each wrapper's edit id is kept equal to its index, which add, remove and
 * update rely on. Rows show the bitmap with a delete button; in list layout they also have a text
 * field and a notice toggle that writes the wrapper's state as 0 or 1. Positions are stored as
 * view tags, so the caller's shared click listeners and the toggle listener can find their item.
 */
package com.velnebex.guidemaster.page.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.ImageEditorPage.EditDataWrapper;
import com.velnebex.guidemaster.ui.widget.ScaleCheckButton;
import com.velnebex.guidemaster.util.DisplayUtil;

import java.util.ArrayList;

public final class ImageEditAdapter extends BaseAdapter {

	/**
	 * Chosen once by the constructor; true gives rows with contentText and noticeToggle, while
	 * false leaves those holder fields null.
	 */
	private boolean useListLayout = false;
	Context context;
	LayoutInflater inflater;
	 ArrayList<EditDataWrapper> items = new ArrayList<EditDataWrapper>();

	View.OnClickListener picClickListener;
	View.OnClickListener deleteListener;

	public ImageEditAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		useListLayout = false;
	}

	// Uses the list layout with a text field and a notice toggle per picture.
	public ImageEditAdapter(Context context, byte isList) {
		// The byte's value is never read; calling this overload is what selects the list layout.
		inflater = LayoutInflater.from(context);
		this.context = context;
		useListLayout = true;
	}

	public final void clear() {
		items.clear();
	}

	public final void remove(int pos) {
		// Renumbers every later wrapper so edit ids stay equal to list indexes; unlike add and
		// update, it does not refresh the list.
		items.remove(pos);
		for (int i = pos; i < items.size(); i++) {
			items.get(i).setEditId(i);
		}
	}

	public final void setDeleteListener(View.OnClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public final void add(EditDataWrapper dataWrapper) {
		// The new wrapper's edit id is its index, which is the old size.
		dataWrapper.setEditId(items.size());
		items.add(dataWrapper);
		notifyDataSetChanged();
	}



	public final EditDataWrapper getWrapper(int index) {
		// Index items.size() is the add slot and gives null; any larger index throws.
		int lastPosition = getCount() - 1;
		return index == lastPosition ? null : items.get(index);
	}

	/**
	 * Returns the live list, not a copy, so changes made through it bypass edit id renumbering.
	 */
	public final ArrayList<EditDataWrapper> getItems() {
		return items;
	}

	/**
	 * Sets the listener for clicks on the picture views.
	 * 
	 * @param picClickListener
	 *            the picClickListener to set
	 */
	public final void setPicClickListener(View.OnClickListener picClickListener) {
		this.picClickListener = picClickListener;
	}

	
	public final void update(EditDataWrapper dataWrapper) {
		// The edit id is used as the list index, so it must have been set by this adapter's add or
		// kept in step by remove.
		items.set(dataWrapper.getEditId(), dataWrapper);
		notifyDataSetChanged();
	}

	public final int getDataCount() {
		return items.size();
	}

	// One extra slot at the end for the add button.
	@Override
	public final int getCount() {
		return items.size() + 1;
	}

	@Override
	public final Object getItem(int position) {
		int lastPosition = getCount() - 1;
		return position == lastPosition ? null : items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			if (useListLayout) {
				convertView = inflater.inflate(R.layout.item_pic_listview, null);
				viewHolder.contentText=((EditText) convertView
						.findViewById(R.id.content_editText));
					viewHolder.noticeToggle=(ScaleCheckButton) convertView
							.findViewById(R.id.notice_toggle);
			} else {
				convertView = inflater.inflate(R.layout.item_pic_gridview, null);

			}
			viewHolder.deleteButton = (ImageButton) convertView
					.findViewById(R.id.del_imageButton);
			viewHolder.picView = (ImageView) convertView.findViewById(R.id.pic_imageView);
			viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

			if (viewHolder.noticeToggle != null) {
				// Set on every bind, before the setChecked below, so a listener left on a recycled
				// toggle reads this row's position.
				viewHolder.noticeToggle.setTag(position);
			}

		// Every position but the last holds a picture.
		if (position < getCount() - 1) {
			RelativeLayout.LayoutParams pj = new RelativeLayout.LayoutParams(
					(int) context.getResources().getDimension(R.dimen.reply_pic_width),
					(int) context.getResources().getDimension(R.dimen.reply_pic_height));

			int margin = (int) context.getResources().getDimension(
					R.dimen.reply_pic_margin_offset);
			pj.setMargins(margin, margin, 0, 0);

			viewHolder.itemLayout.setVisibility(View.VISIBLE);
			viewHolder.picView.setVisibility(View.VISIBLE);
			viewHolder.deleteButton.setVisibility(View.VISIBLE);
			viewHolder.picView.setImageBitmap(items.get(position).getBitmap());
			viewHolder.picView.setScaleType(ScaleType.FIT_CENTER);
			viewHolder.picView.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.bg_edittext_normal));
			int padding = DisplayUtil.dpToPx(context, 1.5F);
			viewHolder.picView.setPadding(padding, padding, padding, padding);

			viewHolder.picView.setLayoutParams(pj);

		} else {
			// The last slot shows the add button, which is hidden at position 9.
			if (position != 9) {
				
				// For example, with 9 pictures the count is 10 and the add slot sits at 9, so it
				// is hidden; with fewer pictures it gets the add image stretched with FIT_XY and
				// no delete button.
				RelativeLayout.LayoutParams pj = new RelativeLayout.LayoutParams(
						(int) context.getResources().getDimension(R.dimen.reply_pic_width),
						(int) context.getResources().getDimension(R.dimen.reply_pic_height));

				int margin = (int) context.getResources().getDimension(
						R.dimen.reply_pic_margin_offset);
				pj.setMargins(margin, margin, 0, 0);

				int padding = (int) context.getResources().getDimension(R.dimen.add_pic_image_padding_offset);
				viewHolder.picView.setImageResource(R.drawable.add_pic_src_selector);
				viewHolder.picView.setBackgroundResource(R.drawable.bg_edittext_normal);
				viewHolder.picView.setLayoutParams(pj);

				viewHolder.picView.setScaleType(ScaleType.FIT_XY);

				viewHolder.picView.setPadding(padding, padding, padding, padding);
				viewHolder.deleteButton.setVisibility(View.INVISIBLE);
				viewHolder.itemLayout.setVisibility(View.VISIBLE);
				viewHolder.picView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.itemLayout.setVisibility(View.GONE);
				viewHolder.picView.setVisibility(View.GONE);
				viewHolder.deleteButton.setVisibility(View.INVISIBLE);
			}

		}

		if (useListLayout) {
			// The first picture and the add slot never show the notice toggle; other rows show
			// state 0 as unchecked and any other value as checked.
			if (position == 0 || position >= getCount() - 1 ) {
				viewHolder.noticeToggle.setVisibility(View.GONE);
			}else{
				viewHolder.noticeToggle.setVisibility(View.VISIBLE);
				if (items.get(position).getState() == 0) {
					viewHolder.noticeToggle.setChecked(false);
				} else {
					viewHolder.noticeToggle.setChecked(true);
				}

			}
		}

		// Position 9 keeps any tags its views already had; the tags let the caller's listeners
		// tell the rows apart.
		if (position != 9) {
			viewHolder.deleteButton.setTag(position);
			viewHolder.picView.setTag(position);
			if (useListLayout) {
				viewHolder.contentText.setTag(position);
			}

		}

		if (picClickListener != null) {
			viewHolder.picView.setOnClickListener(picClickListener);
		}
		if (deleteListener != null) {
			viewHolder.deleteButton.setOnClickListener(deleteListener);
		}

		if (viewHolder.noticeToggle != null) {
			viewHolder.noticeToggle
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The position comes from the tag, not from the captured one, and the
							// first and add slots are ignored. A setChecked made while binding
							// writes back the state just read, so nothing changes.
							Integer _position = (Integer) buttonView.getTag();
							if (_position > 0 && _position < getCount() - 1) {
								if (isChecked) {
									items.get(_position).setState(1);
								} else {
									items.get(_position).setState(0);
								}

							}
						}
					});
		}

		return convertView;
	}

	/**
	 * Fields for list-only views stay null in grid layout.
	 */
	public static final class ViewHolder {
		public EditText contentText;
		public ImageView picView;
		ImageButton deleteButton;
		public ScaleCheckButton noticeToggle;
		LinearLayout itemLayout; 
	}
}
