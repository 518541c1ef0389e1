/*
 * Binds a list of drawable names to image rows: each row reuses or inflates row_expression, and
 * its picture is looked up by name among the app package's drawables each time it is bound.
 */
package com.velnebex.guidemaster.page.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velnebex.guidemaster.R;

import java.util.List;

public final class ExpressionAdapter extends ArrayAdapter<String> {

	public ExpressionAdapter(Context context, List<String> emo) {
		super(context, 1, emo);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView=View.inflate(getContext(), R.layout.row_expression, null);
		}
		ImageView iv = ((ImageView) convertView.findViewById(R.id.iv_expression));
		String emotionName = getItem(position);
		// getIdentifier returns 0 when no drawable has that name.
		iv.setImageResource(getContext().getResources().getIdentifier(
				emotionName, "drawable", getContext().getPackageName()));
		return convertView;
	}
}
