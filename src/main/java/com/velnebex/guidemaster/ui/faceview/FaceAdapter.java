/*
 * Supplies one grid cell per FaceEntry, reusing inflated item views through a ViewHolder kept in
 * each view's tag. Each cell takes one of three looks: the delete icon with no background, an
 * empty cell with no background for entries with no text, or the face image with the entry stored
 * in the ImageView's tag.
 */
package com.velnebex.guidemaster.ui.faceview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnebex.guidemaster.R;

import java.util.List;

public final class FaceAdapter extends BaseAdapter {
    
    private LayoutInflater lif;
    /**
     * Taken from the list once in the constructor, so getCount does not follow items added to or
     * removed from the list afterwards.
     */
    private int count;
    private List<FaceEntry> faces;
    
    public FaceAdapter (Context context, List<FaceEntry> entries) {

        this.count = 0;
        this.lif = LayoutInflater.from(context);
        this.faces = entries;
        this.count = entries.size();
    }
    
    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public final Object getItem(int position) {
        return faces.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        FaceEntry entry = faces.get(position);
        // With no recycled view, item_face is inflated and its holder is stored in the tag, so
        // later reuse skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = lif.inflate(R.layout.item_face, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_iv_face);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The delete entry is matched by drawable id before the text check, so it shows its icon
        // even if its text is empty.
        if (entry.getResId() == R.drawable.face_del_icon) {
            convertView.setBackgroundDrawable(null);
            holder.icon.setImageResource(entry.getResId());
        } else if (TextUtils.isEmpty(entry.getText())) {
            convertView.setBackgroundDrawable(null);
            holder.icon.setImageDrawable(null);
        } else {
            holder.icon.setTag(entry);
            holder.icon.setImageResource(entry.getResId());
        }
        return convertView;
    }
    
    
    final class ViewHolder {
        public ImageView icon;
    }
}
