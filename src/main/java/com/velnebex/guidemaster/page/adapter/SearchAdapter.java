/*
 * Lays out search suggestions as up to three kinds of rows. An optional hot-search row sits at
 * position 0 when adList has entries, then one text row per recommendation, then a clear-history
 * footer when there are recommendations. getCount, getItemViewType, getItemAt and bindText share
 * that layout and shift recommendation indexes by one when the hot-search row is present.
 * fillHotSearch packs ad titles into centered rows and sends a local search broadcast when one is
 * tapped.
 */
package com.velnebex.guidemaster.page.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.AdInfoPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;

import java.util.ArrayList;

public final class SearchAdapter extends BaseAdapter {
    /**
     * Must be an Activity, because fillHotSearch casts it to read the screen width.
     */
    final Context context;
    private ArrayList<SearchResult> recommendList;
    private ArrayList<AdInfoPojo> adList;
    private LayoutInflater inflater;

    public SearchAdapter(Context context, ArrayList<SearchResult> recommendList, ArrayList<AdInfoPojo> adList) {
        this.context = context;
        this.recommendList = recommendList;
        this.adList = adList;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Builds one horizontal line of hot-search chips with 10dp vertical padding, centered within
     * the hot-search container.
     */
    private LinearLayout createRowLayout() {
        LinearLayout rowLayout = new LinearLayout(context);

        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        int padding = DisplayUtil.dpToPx(context, 10.0F);

        rowLayout.setPadding(0, padding, 0, padding);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER_HORIZONTAL;

        rowLayout.setLayoutParams(params);

        return rowLayout;
    }

    /**
     * Skips the hot-search row when ads exist, so with ads position 1 shows recommendList index 0.
     * Results of type 3 show the nickname, and all others show the title.
     */
    private void bindText(int position, SearchHolder holder) {
        int realPosition = position;

        if (adList.size() != 0) {
            realPosition--;
        }

        if (recommendList.get(realPosition).type == 3) {
            holder.contentView.setText(recommendList.get(realPosition).nickName);
        } else {
            holder.contentView.setText(recommendList.get(realPosition).title);
        }
    }

    /**
     * Wraps chips by the summed character count of their titles rather than by measured width. The
     * per-row limit is 18 for a screen width of at least 800, 14 below 700 and 16 in between.
     */
    private void fillHotSearch(View view) {
        int screenWidth = DeviceUtil.getScreenWidth((Activity) context);
        int maxLenPerRow;

        if (screenWidth >= 800) {
            maxLenPerRow = 18;
        } else if (screenWidth < 700) {
            maxLenPerRow = 14;
        } else {
            maxLenPerRow = 16;
        }

        int curLenPerRow = 0;
        // rowLayout is only created for the first item, so an empty adList adds nothing to view.
        LinearLayout rowLayout = null;

        for (int i = 0; i < adList.size(); i++) {
            AdInfoPojo advertise = adList.get(i);

            if (i == 0) {
                rowLayout = createRowLayout();
            }

            final String title = advertise.title;
            final String type = advertise.description;
            TextView contentText = new TextView(context);

            contentText.setBackgroundResource(R.drawable.hot_search_bg);

            int padding = DisplayUtil.dpToPx(context, 8.0F);

            contentText.setPadding(padding, 0, padding, 0);
            contentText.setGravity(Gravity.CENTER);
            contentText.setTextColor(context.getResources().getColor(R.color.black));

            int marginSize = (int) context.getResources().getDimension(R.dimen.common_child_offset);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dpToPx(context, 40.0F));

            params.setMargins(marginSize, 0, marginSize, 0);
            contentText.setLayoutParams(params);
            contentText.setText(title);

            // Sends the chip's title as key and the ad's description as type through
            // LocalBroadcastManager, so only receivers in this process registered for that action
            // get it.
            contentText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("local.SEARCH_ACTION");

                    intent.putExtra("key", title);
                    intent.putExtra("type", type);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });

            // Example with a limit of 14 and titles of 6, 5 and 7 characters: totals 6 and 11 fit
            // but 18 does not, so the first two chips go out as one row and the third starts a new
            // row counted at 7.
            curLenPerRow += advertise.title.length();

            if (curLenPerRow > maxLenPerRow) {
                ((LinearLayout) view).addView(rowLayout);
                rowLayout = createRowLayout();
                // the new row starts with the current item
                curLenPerRow = advertise.title.length();
            }

            rowLayout.addView(contentText);

            // The last row is attached only after its final chip, because the overflow check adds
            // a row only when a later title does not fit.
            if (i == adList.size() - 1) {
                ((LinearLayout) view).addView(rowLayout);
            }
        }
    }

    public final SearchResult getItemAt(int position) {
        // Returns null for -1 and for positions past getCount. The footer maps to index
        // recommendList.size() and so also returns null.
        if (position == -1 || position > getCount()) {
            return null;
        }

        if (adList.size() == 0) {
            if (position < recommendList.size()) {
                return recommendList.get(position);
            } else {
                return null;
            }
        } else {
            if (position - 1 < recommendList.size()) {
                return recommendList.get(position - 1);
            } else {
                return null;
            }
        }
    }

    public final void setRecommendList(ArrayList<SearchResult> recommendList) {
        this.recommendList = recommendList;
        notifyDataSetChanged();
    }

    public final void setAdList(ArrayList<AdInfoPojo> adList) {
        this.adList = adList;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // With n recommendations: no ads gives n items plus the footer, ads alone give only the
        // hot row, both give the hot row, n items and the footer, and neither gives an empty list.
        if (adList.size() == 0 && recommendList.size() != 0) {
            return recommendList.size() + 1;
        } else if (recommendList.size() == 0 && adList.size() != 0) {
            return 1;
        } else if (recommendList.size() == 0 && adList.size() == 0) {
            return 0;
        } else {
            return recommendList.size() + 2;
        }
    }

    @Override
    public final Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position == 0 && adList.size() != 0) {      // hot search
            return 0;
        }

        // Example with 3 recommendations: with ads the footer is position 4 (size + 1), and
        // without ads it is position 3 (size).
        if (position == recommendList.size() + 1 || (adList.size() == 0 && position == recommendList.size())) {
            return 2;
        }

        return 1;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);

        if (view == null) {
            switch (type) {
                case 0:
                    view = inflater.inflate(R.layout.item_hot, null);
                    fillHotSearch(view);
                    break;
                case 1:
                    SearchHolder holder = new SearchHolder();

                    view = inflater.inflate(R.layout.item_search_data, null);
                    holder.contentView = (TextView) view.findViewById(R.id.content_textView);

                    view.setTag(holder);

                    bindText(position, holder);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.item_clean_history, null);
                    break;
            }
        } else {
            // A recycled footer has no data to bind, so it is returned unchanged.
            switch (type) {
                case 0:

                    LinearLayout pView = (LinearLayout) view;

                    // A recycled hot-search row still holds its old chip rows, so they are removed
                    // before refilling to avoid duplicates. The cast needs item_hot's root to be a
                    // LinearLayout.
                    pView.removeAllViews();

                    fillHotSearch(view);
                    break;
                case 1:
                    SearchHolder holder = (SearchHolder) view.getTag();

                    bindText(position, holder);
                    break;
            }
        }

        return view;
    }

    @Override
    public final int getViewTypeCount() {
        // Three types match the hot-search, recommendation and footer rows, so the list recycles
        // each view only into a row of the same kind.
        return 3;
    }

    static final class SearchHolder {
        TextView contentView;
    }
}
