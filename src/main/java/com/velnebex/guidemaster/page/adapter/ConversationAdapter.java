package com.velnebex.guidemaster.page.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.SmileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter for conversations. An empty list shows one full-height placeholder row (view type
 * 1); otherwise there is one row per conversation (view type 0).
 */
public final class ConversationAdapter extends BaseAdapter {
    private final int avatarSize;
    private final LayoutInflater inflater;
    private final Context context;
    private List<EMConversation> conversations;
    private HashMap<Integer, UserPojo> userMap;
    private RelativeLayout errorView;
    private boolean loadErrorShown;

    public ConversationAdapter(Context context,
                               List<EMConversation> conversations,
                               HashMap<Integer, UserPojo> userMap) {
        avatarSize = DisplayUtil.dpToPx(GuideMasterApp.getInstance(), 60.0F);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.conversations = conversations;
        this.userMap = userMap;
    }

    private void bindConversation(int position, ConversationHolder holder) {
        EMConversation conversation = conversations.get(position);

        if (!conversation.isGroup()) {
            // A one-to-one conversation's user name is parsed as an integer key into userMap, so a
            // non-numeric name throws NumberFormatException.
            UserPojo user = userMap.get(Integer.valueOf(conversation.getUserName()));

            // Without a userMap entry, nothing else in the row is bound either, including the
            // unread count and last message.
            if (user == null) {
                return;
            }

            ImageLoader.getInstance()
                       .displayWithFallback(user.headIcon,
                                            holder.iconView,
                                            avatarSize,
                                            avatarSize,
                                            R.drawable.user_default_pic,
                                            R.drawable.user_default_pic);
            holder.titleView.setText(user.nickName);

            // Rows are recycled between group and one-to-one conversations, so visibility is reset
            // here because the group branch hides it.
            holder.genderView.setVisibility(View.VISIBLE);

            // Gender 1 shows the male icon and 2 shows the female icon.
            switch (user.gender) {
                case UserPojo.GENDER_MALE:
                    holder.genderView.setImageResource(R.drawable.male_icon);
                    break;
                case UserPojo.GENDER_FEMALE:
                    holder.genderView.setImageResource(R.drawable.female_icon);
                    break;
                default:
            }
        } else {
            // Group rows take their logo and name from custom attributes on the last message,
            // defaulting to "" when absent. With no last message, the icon and title are left
            // untouched.
            holder.genderView.setVisibility(View.GONE);
            EMMessage message = conversation.getLastMessage();

            if (message != null) {
                String groupLogo = message.getStringAttribute("groupLogo", "");
                String groupName = message.getStringAttribute("groupName", "");

                ImageLoader.getInstance()
                           .displayWithFallback(groupLogo,
                                                holder.iconView,
                                                avatarSize,
                                                avatarSize,
                                                R.drawable.group_default_icon,
                                                R.drawable.group_default_icon);
                holder.titleView.setText(groupName);
            }
        }

        // show message count
        if (conversation.getUnreadMsgCount() > 0) {
            // show unread message count
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.unreadView.setText(conversation.getUnreadMsgCount()+ "");
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the rest of the row does not
            // shift between read and unread states.
            holder.unreadView.setVisibility(View.INVISIBLE);
        }

        // show last message time and content
        if (holder.timeView != null && holder.lastMessageView != null) {
            EMMessage lastMessage = conversation.getLastMessage();

            holder.timeView.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));

            TextView textView = holder.lastMessageView;
            Context context = this.context;
            Resources r = this.context.getResources();
            String lastMessageStr = "";

            // Builds the preview text: a received location names the sender, an image is the
            // picture label plus file name, and a text flagged "is_voice_call" gets the voice-call
            // label prefixed. Unknown types leave the preview empty.
            switch (lastMessage.getType()) {
                case LOCATION:
                    if (lastMessage.direct == EMMessage.Direct.RECEIVE) {
                        lastMessageStr = String.format(r.getString(R.string.location_recv),lastMessage.getFrom());
                    } else {
                        lastMessageStr = r.getString(R.string.location_prefix);
                    }
                    break;
                case IMAGE:
                    ImageMessageBody imageBody = (ImageMessageBody) lastMessage.getBody();
                    lastMessageStr = imageBody.getFileName();
                    lastMessageStr = r.getString(R.string.picture) + lastMessageStr;
                    break;
                case VOICE:
                    lastMessageStr = r.getString(R.string.voice);
                    break;
                case VIDEO:
                    lastMessageStr = r.getString(R.string.video);
                    break;
                case TXT:
                    lastMessageStr = lastMessage.getBooleanAttribute("is_voice_call", false)
                                     ? r.getString(R.string.voice_call) + ((TextMessageBody)lastMessage.getBody()).getMessage()
                                     : ((TextMessageBody)lastMessage.getBody()).getMessage();
                    break;
                case FILE:
                    lastMessageStr = r.getString(R.string.file);
                    break;
                default:
                    System.err.println("error, unknow type");
            }
            // Runs for every type so emoji codes in text previews become image spans.
            textView.setText(SmileUtils.getSmiledText(context, lastMessageStr));
        }
    }

    /**
     * Returns one cached placeholder view. Its icon is chosen on every call: no network, then a
     * pending load error, then no data.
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

                // The load-error icon is shown only once per markLoadError call; the next rebuild
                // falls back to the no-data icon.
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
     * Returns null when the name is not a key in userMap.
     */
    public final UserPojo getUser(int position) {
        return userMap.get(Integer.valueOf(conversations.get(position).getUserName()));
    }

    /**
     * Call before updateData or notifyDataSetChanged so the next placeholder shows the load-error
     * icon.
     */
    public final void markLoadError() {
        loadErrorShown = true;
    }

    /**
     * Stores the given list and map references as they are; the adapter keeps no copy.
     */
    public final void updateData(ArrayList<EMConversation> conversations, HashMap<Integer, UserPojo> userMap) {
        this.userMap = userMap;
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    public final boolean isGroupAt(int position) {
        return conversations.get(position).getIsGroup();
    }

    public final String getUserNameAt(int position) {
        return conversations.get(position).getUserName();
    }

    @Override
    public final int getCount() {
        // An empty list still reports one row so the placeholder can be shown. Position 0 is then
        // not a conversation, so getItem and getUser must not be called for it.
        return conversations.size() == 0 ? 1 : conversations.size();
    }

    @Override
    public final Object getItem(int position) {
        return userMap.get(Integer.valueOf(conversations.get(position).getUserName()));
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they are not stable across updateData calls.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // The type depends only on whether the list is empty, not on position. The values 0 and 1
        // must stay below getViewTypeCount().
        return conversations.size() == 0 ? 1 : 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if (convertView == null) {
            switch (type) {
                case 0:
                    // Inflating against parent without attaching keeps the row layout's own layout
                    // params.
                    convertView = inflater.inflate(R.layout.item_message_section, parent, false);

                    ConversationHolder holder = new ConversationHolder();

                    holder.iconView = (ImageView) convertView.findViewById(R.id.icon_image);
                    holder.genderView = (ImageView) convertView.findViewById(R.id.gender_image);
                    holder.titleView = (TextView) convertView.findViewById(R.id.title_text);
                    holder.lastMessageView = (TextView) convertView.findViewById(R.id.last_msg_text);
                    holder.unreadView = (TextView) convertView.findViewById(R.id.unread_count_text);
                    holder.timeView = (TextView) convertView.findViewById(R.id.time_text);
                    bindConversation(position, holder);
                    convertView.setTag(holder);
                    break;
                case 1:
                    convertView = getErrorView();
                    // The placeholder is sized to the list's measured height so it fills the list.
                    // This is redone on every call because the parent may have been re-measured.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                             parent.getMeasuredHeight()));
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    ConversationHolder holder = (ConversationHolder) convertView.getTag();

                    bindConversation(position, holder);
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

    /**
     * Caches findViewById lookups per row; stored as the row view's tag.
     */
    final class ConversationHolder {
        ImageView iconView;
        TextView titleView;
        ImageView genderView;
        TextView lastMessageView;
        TextView unreadView;
        TextView timeView;
    }
}
