/*
 * Turns a list of followed users into ListView rows showing an avatar, nickname, gender icon and
 * mood text. When there are no users it shows one empty-page row instead. getCount and
 * getItemViewType both switch on whether the list is empty. getView either inflates and binds a
 * row holder or refreshes the single cached empty page. setLoadFailed arms a flag that the next
 * empty-page build shows once while the network is available, and setUsers swaps the data and
 * refreshes.
 */
package com.velnebex.guidemaster.page.adapter;

import android.content.Context;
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
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;

import java.util.ArrayList;

public final class UserFollowAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private ArrayList<UserPojo> users;
    
    /**
     * Computed once per adapter from the application instance and passed as both target width and
     * height when loading avatars.
     */
    private final int avatarSize = DisplayUtil.dpToPx(GuideMasterApp.getInstance(), 60);
    /** 空页面对象 */
    private RelativeLayout emptyView;
    /** 数据源加载失败标识 */
    private boolean loadFailed;

    public UserFollowAdapter(final Context context, final ArrayList<UserPojo> users) {
        this.context = context;
        this.users = users;
        this.inflater = LayoutInflater.from(context);
    }
    
    /**
     * No -1 remapping here: any out-of-range position, including 0 on an empty list, throws.
     */
    public final UserPojo getUser(int position) {
        return users.get(position);
    }

    /** 设置数据源加载失败标识 */
    public final void setLoadFailed() {
        loadFailed = true;
    }
    
    public final void setUsers(final ArrayList<UserPojo> users) {
        this.users = users;
        this.notifyDataSetChanged();
    }

    public final int getCount() {
        // One row is reported for an empty list so the empty page can be shown: 0 users gives 1, 3
        // users gives 3.
        return users.size() == 0 ? 1 : users.size();
    }

    public final Object getItem(final int position) {
        return users.get(position);
    }

    public final long getItemId(final int position) {
        return position;
    }

    /** 整个列表类型包含用户和空页面两种 */
    public final int getViewTypeCount() {
        return 2;
    }

    /** 用户列表项类型、空依次为0,1 */
    public final int getItemViewType(final int position) {
        // Depends only on emptiness, so every row of one data set has the same type.
        return users.size() == 0 ? 1 : 0;
    }

    /**
     * 构建列表中的项
     */
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final int type = this.getItemViewType(position);

        View result;
        if (convertView == null) {
            switch (type) {
            case 0: // 列表用户页面
                result = inflater.inflate(R.layout.item_user_follow, null);

                final UserViewHolder holder = new UserViewHolder();
                holder.avatar = (ImageView)result.findViewById(R.id.icon_image);
                holder.nickname = (TextView)result.findViewById(R.id.title_text);
                holder.genderIcon = (ImageView)result.findViewById(R.id.gender_image);
                holder.mood = (TextView)result.findViewById(R.id.mood_text);
                
                // 设置用户数据源
                bindView(position, holder);

                // The holder is stored as the tag so a recycled user row can be rebound without
                // new lookups.
                result.setTag(holder);
                break;
            case 1: // 空页面
                result = buildEmptyView();
                // Sized to the parent's measured height so the empty page fills the list.
                result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight()));
                break;
            default:
                result = null;
                break;
            }
        } else {
            switch (type) {
            case 0: // 列表用户页面
                // Only type 0 reaches this cast; the tag was set when the row was first inflated.
                bindView(position, (UserViewHolder)convertView.getTag());
                result = convertView;
                break;
            // A recycled empty-page row is the cached empty view. Its icon and text are refreshed
            // for the current state.
            default:
                buildEmptyView();
                result = convertView;
                break;
            }
        }
        return result;
    }

    private final void bindView(final int position, final UserViewHolder holder) {
        final UserPojo user = users.get(position);
        // Loads the avatar at avatarSize in both dimensions, passing user_default_pic for both
        // fallback drawable arguments.
        ImageLoader.getInstance().displayWithFallback(user.headIcon, holder.avatar,avatarSize,avatarSize, R.drawable.user_default_pic, R.drawable.user_default_pic);
        holder.nickname.setText(user.nickName);
        // Only the male and female constants set a gender icon.
        switch(user.gender){
        case UserPojo.GENDER_MALE:
            holder.genderIcon.setImageResource(R.drawable.male_icon);
            break;
        case UserPojo.GENDER_FEMALE:
            holder.genderIcon.setImageResource(R.drawable.female_icon);
            break;
        }
        holder.mood.setText(user.mood);
    }

    /* 创建空页面 */
    private RelativeLayout buildEmptyView() {
        if (emptyView == null) {
            emptyView = (RelativeLayout)inflater.inflate(R.layout.item_error_page, null);
        }
        // The first child of the inflated error page is cast to ScaleRadioButton, so the layout
        // must keep that child first.
        final ScaleRadioButton tip = (ScaleRadioButton)emptyView.getChildAt(0);
        // No network wins over a pending failure, which wins over the no-follow message.
        if (!DeviceUtil.isNetworkAvailable()) {
            tip.setCompoundDrawables(null,
                    context.getResources().getDrawable(R.drawable.network_not_available), null, null);
            // Text is cleared because the cached view may still hold the no-follow message from an
            // earlier build.
            tip.setText("");
        } else if (loadFailed) {
            tip.setCompoundDrawables(null, context.getResources().getDrawable(R.drawable.loaded_error),
                    null, null);
            tip.setText("");
            // The failure icon is shown once; later builds fall through to the no-follow message
            // unless setLoadFailed is called again.
            loadFailed = false;
        } else {
            tip.setCompoundDrawables(null,
                    context.getResources().getDrawable(R.drawable.no_follow_friend_icon), null, null);
            tip.setText(context.getString(R.string.account_no_follow_friend));
            tip.setCompoundDrawablePadding(DisplayUtil.dpToPx(context,40.75f));
        }
        return emptyView;
    }

    /*
     * 此类描述关注用户列表项ViewHolder. <br/>
     */
    final class UserViewHolder {
        /**
         * Child views of one user row, looked up once and kept as the row's tag.
         */
        ImageView avatar;
        ImageView genderIcon;
        TextView nickname;
        TextView mood;
    }

}
