/*
 * Lists the device's videos in a three-column grid and returns the tapped one to the caller.
 * onCreate reads every video's id, path and duration from the media store into videos once. The
 * adapter draws each cell from that list with a micro thumbnail and a minutes:seconds label, and
 * onItemClick returns the entry at the tapped position. The list is filled before the adapter is
 * set and never changed afterwards, so grid positions and list positions always match.
 */
package com.velnebex.guidemaster.easemob.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a video from the device's media store. The result carries "path" (the file) and "dur"
 * (its length in milliseconds), as the chat pages read them for request 23.
 */
public class ImageGridActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * One media store row; id also serves as the grid item id and as the thumbnail key.
     */
    private static final class Video {
        long id;
        String path;
        int duration;
    }

    private final List<Video> videos = new ArrayList<Video>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Columns are read by index below, so their order here (id, data, duration) must stay as
        // it is.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION },
                null, null, MediaStore.Video.Media.DEFAULT_SORT_ORDER);
        // With no cursor the list stays empty and the grid shows nothing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Video video = new Video();
                video.id = cursor.getLong(0);
                video.path = cursor.getString(1);
                video.duration = cursor.getInt(2);
                videos.add(video);
            }
            cursor.close();
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new VideoAdapter());
        grid.setOnItemClickListener(this);
        setContentView(grid);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("path", videos.get(position).path);
        data.putExtra("dur", videos.get(position).duration);
        // Backing out without a tap leaves the result canceled, with no data.
        setResult(RESULT_OK, data);
        finish();
    }

    private final class VideoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return videos.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their two children, image first and text second, which the lines
            // below read by index.
            LinearLayout cell = (LinearLayout) convertView;
            if (cell == null) {
                cell = new LinearLayout(ImageGridActivity.this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.addView(new ImageView(ImageGridActivity.this));
                cell.addView(new TextView(ImageGridActivity.this));
            }
            ((ImageView) cell.getChildAt(0)).setImageBitmap(MediaStore.Video.Thumbnails.getThumbnail(
                    getContentResolver(), videos.get(position).id, MediaStore.Video.Thumbnails.MICRO_KIND, null));
            // Whole seconds, truncated: 125500 ms becomes 125 s and shows as 2:05, and minutes are
            // not capped at 59.
            int seconds = videos.get(position).duration / 1000;
            ((TextView) cell.getChildAt(1)).setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            return cell;
        }
    }
}
