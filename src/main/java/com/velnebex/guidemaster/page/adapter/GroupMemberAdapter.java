/*
 * Lists a group's members, or one placeholder row when the list is empty, and gives managers row
 * controls to remove a member or toggle their mute. Remove asks for confirmation and then sends a
 * blacklist request; mute requests the opposite of the current state. Both requests report through
 * RemoveCallback or MuteCallback to this adapter's handler. On success the handler updates
 * members, sends local broadcasts and chat-SDK command messages, and refreshes the list. On
 * failure it shows a message, or drops the row when the server returns one specific status code.
 */
package com.velnebex.guidemaster.page.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupMember;
import com.velnebex.guidemaster.io.remote.promise.request.AddGroupBlackListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.SetShutUpRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public final class GroupMemberAdapter extends BaseAdapter {
	// Message.arg1 result codes and Message.what request kinds for the handler
	private final int failCode = 11;
	private final int successCode = 10;
	private final int removeMessage = 1;
	private final int muteMessage = 2;
	private final LayoutInflater inflater;
	private ArrayList<GroupMember> members;
	/**
	 * Fixed at construction. When it is false, non-owner rows get no click listeners, and the mute
	 * icon shows only for muted members.
	 */
	private boolean isManager;
	private final String groupId;
	/**
	 * Sent with mute requests; groupId goes with blacklist requests and addresses the group
	 * command messages.
	 */
	private final int topicId;
	private RelativeLayout emptyView;
	/**
	 * One-shot flag for the placeholder's load-error icon; getEmptyView clears it after showing it
	 * once.
	 */
	private boolean loadError;
	private final Context context;
	private final int avatarSize = DisplayUtil.dpToPx(
			GuideMasterApp.getInstance(), 34.0F);

	public GroupMemberAdapter(Context _context, ArrayList<GroupMember> members,
			String _groupId, int _topicId, boolean _isManager) {
		context = _context;
		inflater = LayoutInflater.from(_context);
		this.members = members;
		groupId = _groupId;
		topicId = _topicId;
		isManager = _isManager;
	}

	/**
	 * The index must be below members.size(); the placeholder row for an empty list has no member
	 * behind it.
	 */
	public GroupMember getMember(int index) {
		return members.get(index);
	}

	public void markLoadError() {
		loadError = true;
	}

	public void setMembers(ArrayList<GroupMember> _members) {
		members = _members;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// An empty list still counts as one row so the placeholder appears; three members give 3,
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
		// The type depends only on emptiness: 0 for member rows and 1 for the placeholder.
		return members.size() == 0 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (convertView == null) {
			switch (viewType) {
			case 0:
				convertView = inflater.inflate(R.layout.item_group_member,
						parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) convertView
						.findViewById(R.id.head_image);
				viewHolder.nickname = (TextView) convertView
						.findViewById(R.id.nickname_text);
				viewHolder.removeButton = (ImageView) convertView
						.findViewById(R.id.remove_image);
				viewHolder.muteButton = (ImageView) convertView
						.findViewById(R.id.mute_image);
				convertView.setTag(viewHolder);
				bindView(position, viewHolder);
				break;
			case 1:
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
				// Recycled placeholders are swapped for the cached emptyView, which is refreshed
				// for the current network and load-error state.
				convertView = getEmptyView();
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight()));
				break;
			}
		}
		return convertView;
	}

	final class ViewHolder {
		ImageView avatar;
		TextView nickname;
		ImageView removeButton;
		ImageView muteButton;
	}

	/**
	 * Rebinds text, icons and visibility on every call because rows are recycled across members.
	 * The listeners capture both the member and the position that the handler later uses as an
	 * index.
	 */
	private void bindView(final int position, ViewHolder viewHolder) {
		final GroupMember member = members.get(position);
		ImageLoader.getInstance().displayWithFallback(member.headIcon,
				viewHolder.avatar, avatarSize, avatarSize,
				R.drawable.user_default_pic, R.drawable.user_default_pic);
		// Owners get the owner suffix appended, and both controls are hidden here.
		if (member.isOwner == 1) {
			viewHolder.nickname
					.setText(member.nickName
							+ context
									.getString(R.string.topic_owner));
			viewHolder.muteButton.setVisibility(View.GONE);
			viewHolder.removeButton.setVisibility(View.GONE);
		} else {
			viewHolder.nickname.setText(member.nickName);
			if (isManager) {
				viewHolder.removeButton.setVisibility(View.VISIBLE);
				viewHolder.muteButton.setVisibility(View.VISIBLE);
				viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The removal request is sent only from the dialog's confirm listener.
						ConfirmDialog builder = new ConfirmDialog(context);
						builder.setTitleText(
								context.getString(R.string.dialog_title_system_msg))
								.setContentText(
										context.getString(R.string.state_confirm_remove))
								.setConfirmListener(
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												((BaseActivity) context).showDownloadProgress(false);
												AddGroupBlackListRequest addGroupBlackListRequest = new AddGroupBlackListRequest();
												addGroupBlackListRequest
														.getRequestParam()
														.setOuid(member.uid);
												addGroupBlackListRequest
														.getRequestParam()
														.setGroupId(groupId);
												// RemoveCallback posts the result as a removeMessage
												// that carries this row's position.
												addGroupBlackListRequest
														.send(new RemoveCallback(
																GroupMemberAdapter.this,
																position));
												// The analytics event is recorded when the request
												// is sent, before its result is known.
												MobclickAgent
														.onEvent(context,"topicset_move",String.valueOf(member.uid));
											}
										}).show();
					}
				});

				viewHolder.muteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((BaseActivity) context).showDownloadProgress(false);
						SetShutUpRequest setShutUpRequest = new SetShutUpRequest();
						setShutUpRequest.getRequestParam().setOuid(member.uid);
						setShutUpRequest.getRequestParam().setTopicId(topicId);
						// Asks for the opposite of the current state: isShutUp 0 sends 1, and 1
						// sends 0. The local value changes only when the handler receives a
						// success.
						setShutUpRequest
								.getRequestParam()
								.setIsShutUp(
										members.get(position).isShutUp == 0 ? 1
												: 0);
						setShutUpRequest.send(new MuteCallback(
								GroupMemberAdapter.this, position));
						MobclickAgent
								.onEvent(context, "topicset_stop", String.valueOf(member.uid));
					}
				});
			}
		}

		// Checked after the role branch, so a muted member shows the blue mute icon whatever the
		// row's role.
		if (member.isShutUp == 1) {
			viewHolder.muteButton.setVisibility(View.VISIBLE);
			viewHolder.muteButton.setImageResource(R.drawable.mute_icon_blue_selector);
		} else {
			if (!isManager) {
				// Non-managers see the mute icon only for muted members; INVISIBLE keeps its space
				// in the layout.
				viewHolder.muteButton.setVisibility(View.INVISIBLE);
			}
			viewHolder.muteButton.setImageResource(R.drawable.mute_icon_selector);
		}
	}

	/**
	 * Built on the looper of the constructing thread, so callback results change members and the
	 * list there. what selects removal or mute, arg1 selects success or failure, and arg2 is the
	 * row index.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case removeMessage:
				// The progress dialog shown when the request was sent is hidden unless the
				// activity is finishing.
				if (!((Activity) context).isFinishing()) {
					((BaseActivity) context).hideProgressDialog();
				}
				switch (msg.arg1) {
				case successCode:
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							new Intent("local.GROUP_BLACKLIST_DELETE_ACTION"));
					try {
						// Tells the group through a command message that this uid was removed.
						EMMessage cmdBody = EMMessage
								.createSendMessage(EMMessage.Type.CMD);
						cmdBody.setChatType(EMMessage.ChatType.GroupChat);
						CmdMessageBody cmdMessageBody = new CmdMessageBody(
								"remove");
						cmdBody.setReceipt(groupId);
						cmdBody.setAttribute("isRemove", true);
						cmdBody.setAttribute("uid",
								members.get(msg.arg2).uid.intValue());
						cmdBody.addBody(cmdMessageBody);
						EMChatManager.getInstance().sendMessage(cmdBody);

						// A second command goes to the removed user's own uid and carries the
						// group id.
						cmdBody = EMMessage
								.createSendMessage(EMMessage.Type.CMD);
						cmdMessageBody = new CmdMessageBody("syncGroupId");
						cmdBody.setReceipt(String.valueOf(members.get(msg.arg2).uid));
						cmdBody.setAttribute("groupId", groupId);
						cmdBody.addBody(cmdMessageBody);
						EMChatManager.getInstance().sendMessage(cmdBody);
					} catch (EaseMobException e) {
						CrashLogger.logError("send remove cmd message error:"
								+ e.getMessage());
					}
					// The row is dropped only after both commands have read members.get(msg.arg2);
					// removing it first would shift the indexes and address the next member. The
					// row is dropped even if sending failed.
					members.remove(msg.arg2);
					notifyDataSetChanged();
					break;
				case failCode:
					Exception e = (Exception) msg.obj;
					if (e instanceof StatusException) {
						StatusException statusException = (StatusException) e;
						// For status code 5000100, the user-quit message is shown and the row is
						// dropped. This break leaves the inner switch, so the network and server
						// messages are skipped.
						if (statusException.getStatusCode() == 5000100) {
							Toast.makeText(
									context,
									context.getString(R.string.state_user_is_quited),
									Toast.LENGTH_SHORT).show();
							members.remove(msg.arg2);
							notifyDataSetChanged();
							break;
						}
					}

					// Other failures show the no-network message when offline, and otherwise the
					// server-down message.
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
			case muteMessage:
				if (!((Activity) context).isFinishing()) {
					((BaseActivity) context).hideProgressDialog();
				}
				switch (msg.arg1) {
				case successCode:
					GroupMember member = members.get(msg.arg2);
					// The local flag flips only after the server accepts: 0 becomes 1 or 1 becomes
					// 0, matching the value the click requested.
					member.isShutUp = (member.isShutUp == 0 ? 1 : 0);
					Intent intent = new Intent(
							"local.SHUT_UP_CHANGE_ACTION");
					// Listeners of the local broadcast receive the row index and the new state,
					// for example pos 2 with isShutUp 1.
					intent.putExtra("pos", msg.arg2);
					intent.putExtra("isShutUp", member.isShutUp);
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							intent);
					try {
						int mutedUid = member.uid;
						int groupMute = member.isShutUp;
						EMMessage cmdBody = EMMessage
								.createSendMessage(EMMessage.Type.CMD);
						cmdBody.setChatType(EMMessage.ChatType.GroupChat);
						CmdMessageBody cmdMessageBody = new CmdMessageBody(
								"mute");
						cmdBody.setReceipt(groupId);
						cmdBody.setAttribute("type", 1);
						// The group command carries the new state as groupMute along with the
						// member's uid, so muting sends groupMute 1.
						cmdBody.setAttribute("groupMute", groupMute);
						cmdBody.setAttribute("uid", mutedUid);
						cmdBody.addBody(cmdMessageBody);
						EMChatManager.getInstance().sendMessage(cmdBody);
					} catch (EaseMobException e) {
						CrashLogger.logError("send mute cmd message error:"
								+ e.getMessage());
					}
					// Redraws the row so the mute icon switches between the blue and plain
					// selectors.
					notifyDataSetChanged();
					break;
				case failCode:
					Exception e = (Exception) msg.obj;
					if (e instanceof StatusException) {
						StatusException statusException = (StatusException) e;
						// Same status-code handling as the removal branch: the row is dropped and
						// the generic messages are skipped.
						if (statusException.getStatusCode() == 5000100) {
							Toast.makeText(
									context,
									context.getString(R.string.state_user_is_quited),
									Toast.LENGTH_SHORT).show();
							members.remove(msg.arg2);
							notifyDataSetChanged();
							break;
						}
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

	/**
	 * Inflated once and reused, and its first child must be a ScaleRadioButton. No network
	 * outranks a pending load error, which outranks the no-data icon, and the load-error flag is
	 * cleared once it is used.
	 */
	private RelativeLayout getEmptyView() {
		if (emptyView == null) {
			emptyView = (RelativeLayout) inflater.inflate(
					R.layout.item_error_page, null);
		}
		if (!DeviceUtil.isNetworkAvailable()) {
			((ScaleRadioButton) emptyView.getChildAt(0)).setCompoundDrawables(
					null,
					context.getResources().getDrawable(
							R.drawable.network_not_available), null, null);
		} else if (loadError) {
			((ScaleRadioButton) emptyView.getChildAt(0)).setCompoundDrawables(
					null,
					context.getResources().getDrawable(R.drawable.loaded_error),
					null, null);
			loadError = false;
		} else {
			((ScaleRadioButton) emptyView.getChildAt(0)).setCompoundDrawables(
					null,
					context.getResources().getDrawable(R.drawable.no_data_icon),
					null, null);
		}
		return emptyView;
	}
}
