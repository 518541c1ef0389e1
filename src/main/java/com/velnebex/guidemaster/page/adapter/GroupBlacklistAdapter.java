/*
 * Shows a group's blacklisted members, or a single placeholder row when the list is empty, with a
 * button on each member row to lift the block. A click sends a removal request, and BlockCallback
 * posts the outcome to this adapter's handler. On success the handler drops the row and broadcasts
 * a local action. On failure it calls the chat SDK's blockUser and shows a network or server
 * message. The placeholder's icon depends on network state and on a one-shot load-error flag.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupMember;
import com.velnebex.guidemaster.io.remote.promise.request.RemoveGroupBlackListRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;

import java.util.ArrayList;

public final class GroupBlacklistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private ArrayList<GroupMember> members;
	private final String groupId;
	private boolean loadError;
	private final Context context;
	/**
	 * Avatar edge in pixels: 34dp converted for the current density and used for both the width
	 * and height of each loaded image.
	 */
	private final int avatarSize = DisplayUtil.dpToPx(
			GuideMasterApp.getInstance(), 34.0F);
	private RelativeLayout errorView;

	public GroupBlacklistAdapter(Context _context,
			ArrayList<GroupMember> members, String _groupId) {
		context = _context;
		inflater = LayoutInflater.from(_context);
		this.members = members;
		groupId = _groupId;
	}

	/**
	 * Makes the next empty placeholder show the load-error icon. getEmptyView clears the flag
	 * after one use, so later empty renders go back to the no-data icon unless this is called
	 * again.
	 */
	public void markLoadError() {
		loadError = true;
	}

	public void setMembers(ArrayList<GroupMember> _members) {
		members = _members;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// An empty list still reports one row so the placeholder can appear; three members give 3,
		// and none gives 1.
		return members.size() == 0 ? 1 : members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The type depends only on whether the list is empty, not on the position: 0 is a member
		// row and 1 is the placeholder.
		return members.size() == 0 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (convertView == null) {
			switch (viewType) {
			case 0:
				convertView = inflater.inflate(R.layout.item_group_blacklist,
						parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) convertView
						.findViewById(R.id.head_image);
				viewHolder.nickname = (TextView) convertView
						.findViewById(R.id.nickname_text);
				viewHolder.recoverButton = (TextView) convertView
						.findViewById(R.id.recover_text);
				convertView.setTag(viewHolder);
				bindView(position, viewHolder);
				break;
			case 1:
				// The placeholder is stretched to the parent's measured height so it fills the
				// list area.
				convertView = getEmptyView();
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight()));
				break;
			}
		} else {
			switch (viewType) {
			case 0:
				bindView(position, (ViewHolder) convertView.getTag());
				break;
			case 1:
				// A recycled placeholder is replaced by the cached errorView, which getEmptyView
				// refreshes for the current network and load-error state.
				convertView = getEmptyView();
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight()));
				break;
			}
		}
		return convertView;
	}

	private void bindView(final int position, ViewHolder viewHolder) {
		final GroupMember member = members.get(position);
		ImageLoader.getInstance().displayWithFallback(member.headIcon,
				viewHolder.avatar, avatarSize, avatarSize,
				R.drawable.user_default_pic, R.drawable.user_default_pic);
		viewHolder.nickname.setText(member.nickName);
		viewHolder.recoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) context).showDownloadProgress(true);
				RemoveGroupBlackListRequest removeGroupBlackListRequest = new RemoveGroupBlackListRequest();
				removeGroupBlackListRequest.typedParam().setOuid(member.uid);
				removeGroupBlackListRequest.typedParam().setGroupId(groupId);
				// The position captured at bind time is what the handler later uses as an index
				// into members.
				removeGroupBlackListRequest.send(new BlockCallback(
						GroupBlacklistAdapter.this, position));
			}
		});
	}

	/**
	 * The handler is built on the looper of the thread that creates the adapter, so callback
	 * results change members and the list on that thread. Returning false lets the Handler's own
	 * handleMessage run afterwards.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (!((Activity) context).isFinishing()) {
					((BaseActivity) context).hideProgressDialog();
				}
				switch (msg.arg1) {
				case BlockCallback.recoverCode:
					// arg2 is an int, so this calls ArrayList.remove(int) and drops by index; with
					// arg2 3, the fourth member is removed.
					members.remove(msg.arg2);
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							new Intent("local.GROUP_BLACKLIST_DELETE_ACTION"));
					notifyDataSetChanged();
					break;
				case BlockCallback.fallCode:
					try {
						// On failure, the member at the reported index is passed to the chat SDK's
						// blockUser for this group; an SDK exception is only logged.
						EMGroupManager.getInstance().blockUser(groupId,
								String.valueOf(members.get(msg.arg2).uid));
					} catch (EaseMobException e) {
						CrashLogger.logError("block user error:"
								+ e.getMessage());
					}
					if (!DeviceUtil.isNetworkAvailable()) {
						Toast.makeText(context,
								context.getString(R.string.network_unavailable),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								context,
								context.getString(R.string.state_server_is_down),
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				break;
			}
			return false;
		}
	});

	final class ViewHolder {
		ImageView avatar;
		TextView nickname;
		TextView recoverButton;
	}

	/**
	 * Inflated once and reused for every placeholder render. Its first child must be a
	 * ScaleRadioButton, because each branch casts it.
	 */
	private RelativeLayout getEmptyView() {
		if (errorView == null) {
			errorView = (RelativeLayout) inflater.inflate(
					R.layout.item_error_page, null);
		}
		// No network takes priority over a load error, which in turn takes priority over the plain
		// no-data icon.
		if (!DeviceUtil.isNetworkAvailable()) {
			((ScaleRadioButton) errorView.getChildAt(0))
					.setCompoundDrawables(
							null,
							context.getResources().getDrawable(
									R.drawable.network_not_available), null,
							null);
		} else if (loadError) {
			((ScaleRadioButton) errorView.getChildAt(0)).setCompoundDrawables(
					null,
					context.getResources().getDrawable(R.drawable.loaded_error),
					null, null);
			loadError = false;
		} else {
			((ScaleRadioButton) errorView.getChildAt(0)).setCompoundDrawables(
					null,
					context.getResources().getDrawable(R.drawable.no_data_icon),
					null, null);
		}
		return errorView;
	}
}
