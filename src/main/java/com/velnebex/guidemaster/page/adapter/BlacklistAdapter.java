/*
 * Lists blocked users and lets each one be removed from the blacklist. With an empty list, the
 * adapter reports one row of a second view type: a shared, full-height placeholder whose picture
 * reflects the network state or an earlier load failure. A row's button shows progress and sends a
 * RemoveBlackListRequest, and BlacklistRemoveCallback posts the result to this adapter's handler.
 * On success, the handler also deletes the user from the chat SDK's blacklist, broadcasts a local
 * change carrying the uid, removes the row and refreshes the list. The context is cast to Activity
 * and to BaseActivity, so it must be both.
 */
package com.velnebex.guidemaster.page.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.RemoveBlackListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public final class BlacklistAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Inflated once by buildEmptyView and reused for every placeholder request.
     */
    private RelativeLayout emptyView;
    /**
     * Set by markLoadFailed and cleared by buildEmptyView, but only when that call finds the
     * network available.
     */
    private boolean loadFailed;
    private ArrayList<UserPojo> users;

	// 图标大小
	private final int avatarSize = DisplayUtil.dpToPx(GuideMasterApp
			.getInstance(), 60);
    /**
     * These three codes must equal the literals that BlacklistRemoveCallback puts in what and arg1
     * (11, 15 and 16), or the handler ignores the message.
     */
    private final int REMOVE_MSG_WHAT = 11;
    private final int REMOVE_SUCCESS_CODE = 15;
    private final int REMOVE_ERROR_CODE = 16;
	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that constructs
	 * the adapter. The request callback posts here, which means the list is changed on that thread
	 * and not in the callback.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
                case REMOVE_MSG_WHAT:
                    // Hides the progress dialog for both success and error, unless the activity is
                    // already finishing.
                    if (!((Activity) context).isFinishing()) {
                        ((BaseActivity) context).hideProgressDialog();
                    }
                    // arg1 carries the outcome. On success, arg2 carries the row position that was
                    // captured when the button was bound.
                    switch (msg.arg1) {
                        case REMOVE_SUCCESS_CODE:
                            //remove user successful , delete his huanxin blacklist
                            try {
                                // The chat SDK identifies the user by the uid as a string. A
                                // failure here is only logged and does not stop the local removal
                                // below.
                                EMContactManager.getInstance().deleteUserFromBlackList(String.valueOf(users.get(msg.arg2).uid));
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                                CrashLogger.logError("delete user from black list error:" + e.getMessage());
                            }
                            // 通知有变化
                            Intent intent = new Intent("local.BLACKLIST_CHANGE_ACTION");
                            // The uid is read before users.remove, because after the removal
                            // msg.arg2 refers to a different user or lies past the end of the
                            // list.
                            intent.putExtra("uid", users.get(msg.arg2).uid);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            // Removing by index shifts later users up one place.
                            // notifyDataSetChanged then rebinds the rows, so each button's
                            // listener captures its new position.
                            users.remove(msg.arg2);
                            notifyDataSetChanged();
                            break;
                        case REMOVE_ERROR_CODE:
                            Toast.makeText(context, context.getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }

			// Returning false lets the Handler continue to its own handleMessage, which by default
			// does nothing.
			return false;
		}
	});

	public BlacklistAdapter(Context context, ArrayList<UserPojo> users) {
        this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.users = users;
	}

    /**
     * Only sets the flag. The error picture appears the next time the placeholder is built, for
     * example after setUsers.
     */
    public final void markLoadFailed() {
        this.loadFailed = true;
    }

	/**
	 * Replaces the list and refreshes the view. An empty list switches the adapter to its single
	 * placeholder row.
	 */
	public final void setUsers(ArrayList<UserPojo> users) {
		this.users = users;
		this.notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
        // An empty list still reports one row so that the placeholder can be drawn: 0 users give 1
        // row, and 3 users give 3 rows.
        return this.users.size() == 0 ? 1 : this.users.size();
	}

	@Override
	public final Object getItem(int position) {
		return this.users.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

    @Override
    public final int getItemViewType(int position) {
        // Type 1 is the placeholder and type 0 is a user row. The type depends only on whether the
        // list is empty, not on the position.
        return this.users.size() == 0 ? 1 : 0;
    }



    @Override
    public final int getViewTypeCount() {
        // Declares two types so that the ListView never passes a user row's view to the
        // placeholder branch, or the placeholder to a user row.
        return 2;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                // A new row is bound before its holder is stored as the tag; a recycled row is
                // rebound through its cached holder.
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.item_black_list, null);
                    BlacklistViewHolder viewHolder = new BlacklistViewHolder();
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon_image);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title_text);
                    viewHolder.gender = (ImageView) convertView.findViewById(R.id.gender_image);
                    viewHolder.mood = (TextView) convertView.findViewById(R.id.mood_text);
                    viewHolder.control = (Button) convertView.findViewById(R.id.control_btn);

                    bindItem(position, viewHolder);

                    convertView.setTag(viewHolder);
                } else {
                    final BlacklistViewHolder viewHolder = (BlacklistViewHolder) convertView.getTag();
                    bindItem(position, viewHolder);
                }
                break;
            case 1:
                // The placeholder branch ignores convertView and returns the shared view, sized to
                // the parent's full width and its current measured height.
                convertView = buildEmptyView();
                convertView.setLayoutParams(new AbsListView.LayoutParams(-1, parent.getMeasuredHeight()));
                break;
        }

        return convertView;
	}

    /**
     * Fills a user row and attaches a new button listener that captures this row's user and
     * position.
     */
    private void bindItem(final int position, BlacklistViewHolder viewHolder) {
        final UserPojo user = this.users.get(position);

        ImageLoader.getInstance().displayWithFallback(user.headIcon,
                viewHolder.icon, this.avatarSize, this.avatarSize,
                        R.drawable.user_default_pic, R.drawable.user_default_pic);
        viewHolder.title.setText(user.nickName);
        // Only the male and female values set an icon here.
        switch (user.gender) {
            case UserPojo.GENDER_MALE:
                viewHolder.gender.setImageResource(R.drawable.male_icon);
                break;
            case UserPojo.GENDER_FEMALE:
                viewHolder.gender.setImageResource(R.drawable.female_icon);
                break;
        }
        viewHolder.mood.setText(user.mood);
        viewHolder.control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "blocked_list");
                ((BaseActivity) context).showDownloadProgress(true);
                // The request carries the blocked user's uid. The callback receives this adapter
                // and the bound position, so the handler can remove the matching row.
                RemoveBlackListRequest removeBlackListRequest = new RemoveBlackListRequest();
                removeBlackListRequest.typedParam().setOuid(user.uid);
                removeBlackListRequest.send(new BlacklistRemoveCallback(BlacklistAdapter.this, position));
            }
        });
    }

    /**
     * Chooses the placeholder picture in priority order: no network first, then a pending load
     * failure, and otherwise the no-data picture.
     */
    private RelativeLayout buildEmptyView() {
        if (this.emptyView == null) {
            this.emptyView = (RelativeLayout) this.inflater.inflate(R.layout.item_error_page, null);
        }

        if (!DeviceUtil.isNetworkAvailable()) {
            ((ScaleRadioButton) this.emptyView.getChildAt(0)).setCompoundDrawables(null, this.context.getResources().getDrawable(R.drawable.network_not_available), null, null);
        } else if (loadFailed) {
            ((ScaleRadioButton) this.emptyView.getChildAt(0)).setCompoundDrawables(null, this.context.getResources().getDrawable(R.drawable.loaded_error), null, null);
            // Clearing the flag makes only the first placeholder built after a failure show the
            // error picture.
            loadFailed = false;
        } else {
            ((ScaleRadioButton) this.emptyView.getChildAt(0)).setCompoundDrawables(null, this.context.getResources().getDrawable(R.drawable.no_data_icon), null, null);
        }
        return this.emptyView;
    }

    /**
     * Holds a user row's child views and is kept in the row's tag.
     */
    final class BlacklistViewHolder {
        ImageView icon;
        TextView title;
        ImageView gender;
        TextView mood;
        Button control;
    }
}
