/*
 * Feeds a list with rows of users who share a played game, or with a single placeholder row when
 * the user list is empty. getCount and getItemViewType both switch on that emptiness. Type 0 rows
 * are inflated once, keep a PlayerHolder as their tag, and are rebound through bindUser when
 * reused. Type 1 always returns the one lazily inflated errorView, whose icon depends on network
 * state and on a flag set by markLoadError.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GameSummary;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;

import java.util.ArrayList;

public final class SamePlayingGameAdapter extends BaseAdapter {
    /**
     * Avatar edge in pixels, converted from 60dp and used as both width and height of each image
     * request.
     */
    private final int avatarSize;
    private final LayoutInflater inflater;
    private final Context context;
    private ArrayList<UserPojo> users;
    /**
     * Cached placeholder view, created on first need and reused for every empty-state row.
     */
    private RelativeLayout errorView;
    /**
     * Set by markLoadError and cleared by getErrorView once the load-error icon has been shown, so
     * the next empty state shows the no-data icon unless marked again.
     */
    private boolean loadErrorShown;

    public SamePlayingGameAdapter(Context context, ArrayList<UserPojo> users) {
        avatarSize = DisplayUtil.dpToPx(GuideMasterApp.getInstance(), 60.0F);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.users = users;
    }

    /**
     * Fills a row from the user at position, so position must index a real user; it is only called
     * for type 0 rows.
     */
    private void bindUser(int position, PlayerHolder holder) {
        UserPojo u = users.get(position);

        ImageLoader.getInstance()
                   .displayWithFallback(u.headIcon,
                                        holder.iconView,
                                        avatarSize,
                                        avatarSize,
                                        R.drawable.user_default_pic,
                                        R.drawable.user_default_pic);
        holder.titleView.setText(u.nickName);

        switch (u.gender) {
            case UserPojo.GENDER_MALE:
                holder.genderView.setImageResource(R.drawable.male_icon);
                break;
            case UserPojo.GENDER_FEMALE:
                holder.genderView.setImageResource(R.drawable.female_icon);
                break;
            default:
                // A transparent image replaces the icon so a recycled row does not keep the
                // previous user's gender icon.
                holder.genderView.setImageResource(android.R.color.transparent);
        }

        // Joins at most the first two game names: games A, B and C give "A, B", and the check
        // below turns that into "A, B , ...", while a single game gives just "A".
        ArrayList<GameSummary> ids = (ArrayList<GameSummary>) u.gameList;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < ids.size(); i++) {
            if (i > 1) {
                break;
            }

            if (i != 0 && ids.size() != 1) {
                sb.append(", ");
            }
            sb.append(ids.get(i).getGameName());
        }

        if (ids.size() > 2) {
            sb.append(" , ...");
        }
        // The joined names are the argument of the string resource, and the result is parsed as
        // HTML so markup in that resource styles the text.
        holder.playingGameView.setText(Html.fromHtml(context.getString(R.string.social_is_playing, sb)));
    }

    /**
     * Picks the top drawable of the first child. Offline shows the network icon; otherwise a
     * pending load error shows the error icon and resets the flag, else the no-data icon. The
     * child at index 0 must be a ScaleRadioButton.
     */
    private RelativeLayout getErrorView() {
        if (errorView == null) {
            errorView = (RelativeLayout) inflater.inflate(R.layout.item_error_page, null);
        }

        if (!DeviceUtil.isNetworkAvailable()) {
            ScaleRadioButton text = (ScaleRadioButton) errorView.getChildAt(0);

            text.setCompoundDrawables(null,
                                      context.getResources().getDrawable(R.drawable.network_not_available),
                                      null,
                                      null);
        } else {
            if (loadErrorShown) {
                ScaleRadioButton text = (ScaleRadioButton) errorView.getChildAt(0);

                text.setCompoundDrawables(null,
                                          context.getResources().getDrawable(R.drawable.loaded_error),
                                          null,
                                          null);

                loadErrorShown = false;
            } else {
                ScaleRadioButton text = (ScaleRadioButton) errorView.getChildAt(0);

                text.setCompoundDrawables(null,
                                          context.getResources().getDrawable(R.drawable.no_data_icon),
                                          null,
                                          null);
            }
        }

        return errorView;
    }

    /**
     * Indexes users directly, so position must point at a real user rather than the placeholder
     * row.
     */
    public final UserPojo getUser(int position) {
        return users.get(position);
    }

    public final void markLoadError() {
        loadErrorShown = true;
    }

    public final void updateData(ArrayList<UserPojo> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // An empty list still reports one row, the placeholder.
        return users.size() == 0 ? 1 : users.size();
    }

    @Override
    public final Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }
    @Override
    public final int getItemViewType(int position) {
        // The type depends only on whether the list is empty, not on position: 0 for user rows, 1
        // for the single placeholder.
        return users.size() == 0 ? 1 : 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_play_same_game_user, null);

                    PlayerHolder ph = new PlayerHolder();

                    ph.iconView = (ImageView) convertView.findViewById(R.id.icon_image);
                    ph.titleView = (TextView) convertView.findViewById(R.id.title_text);
                    ph.genderView = (ImageView) convertView.findViewById(R.id.gender_image);
                    ph.playingGameView = (TextView) convertView.findViewById(R.id.playing_game_text);

                    bindUser(position, ph);

                    convertView.setTag(ph);
                    break;
                case 1:
                    convertView = getErrorView();
                    // Giving the placeholder the parent's measured height makes it fill the
                    // visible list area.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                             parent.getMeasuredHeight()));
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    // A recycled type 0 view already carries the holder set at inflation, so it
                    // only needs rebinding.
                    PlayerHolder ph = (PlayerHolder) convertView.getTag();

                    bindUser(position, ph);
                    break;
                case 1:
                    convertView = getErrorView();
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                             parent.getMeasuredHeight()));
                    break;
            }
        }

        return convertView;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    final class PlayerHolder {
        ImageView iconView;
        TextView titleView;
        ImageView genderView;
        TextView playingGameView;
    }
}
