/*
 * Backs the chat list with its own copy of the messages. getView picks one of three row layouts
 * and shows a time line after a gap. It fills sender and content by message type and wires the
 * long-press menus and resend through confirm. Sending happens from getView: sendIfCreated moves
 * the status to INPROGRESS at once, then to SUCCESS or FAIL on a background thread, and refreshes
 * the list on the UI thread. Because the list is a private copy, it changes only through the add,
 * remove and clear methods, and each of them notifies the list view.
 */
package com.velnebex.guidemaster.page.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.ChatPage;
import com.velnebex.guidemaster.page.GroupChatPage;
import com.velnebex.guidemaster.page.dialog.AlertDialog;
import com.velnebex.guidemaster.page.dialog.MessageMenuDialog;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.ImagePathUtil;
import com.velnebex.guidemaster.util.SmileUtils;
import com.velnebex.guidemaster.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The message list of ChatPage (with one user) and GroupChatPage (a group). Each message is shown
 * by its type; a message the page created (status CREATE) is sent through the chat SDK when it is
 * first shown. The menus answer the pages' onActivityResult: 3 copy/delete (MessageMenuDialog), the
 * resend requests 5-14 by type and 25 blacklist (AlertDialog).
 */
public class MessageAdapter extends BaseAdapter {
    /**
     * Values returned by getItemViewType. They must stay within 0 to getViewTypeCount() minus 1
     * for the list's view recycling.
     */
    private static final int ROW_SENT = 0;
    private static final int ROW_RECEIVED = 1;
    private static final int ROW_NOTICE = 2;
    /** A time line is shown over a message this long after the one before. */
    private static final long TIME_GAP = 5 * 60 * 1000;

    private final Activity activity;
    private final LayoutInflater inflater;
    /** The other user of a one-to-one chat; null in a group. */
    private final UserPojo chatUser;
    /** The group of a group chat; null in a one-to-one chat. */
    private final String groupId;
    /**
     * Row order equals list order. addMessages puts older messages at index 0, and addMessage
     * appends at the end.
     */
    private final List<EMMessage> messages;
    /**
     * Pixel sizes worked out once from 40 dp and 120 dp. Avatars and decoded pictures are bounded
     * to these squares.
     */
    private final int avatarSize;
    private final int pictureSize;

    public MessageAdapter(ChatPage page, UserPojo chatUser, List<EMMessage> messages) {
        this(page, chatUser, null, messages);
    }

    public MessageAdapter(GroupChatPage page, String groupId, List<EMMessage> messages) {
        this(page, null, groupId, messages);
    }

    private MessageAdapter(Activity activity, UserPojo chatUser, String groupId, List<EMMessage> messages) {
        this.activity = activity;
        this.chatUser = chatUser;
        this.groupId = groupId;
        // Copies the caller's list, so adding or removing rows here never changes the caller's
        // list.
        this.messages = new ArrayList<EMMessage>(messages);
        inflater = LayoutInflater.from(activity);
        avatarSize = DisplayUtil.dpToPx(activity, 40);
        pictureSize = DisplayUtil.dpToPx(activity, 120);
    }

    /** Appends the message; one already shown (same id) is only shown again, e.g. to resend it. */
    public void addMessage(EMMessage message) {
        // A linear id scan keeps the same id from being added twice. notifyDataSetChanged still
        // runs, so an existing row is redrawn with its current status.
        if (indexOf(message.getMsgId()) < 0) {
            messages.add(message);
        }
        notifyDataSetChanged();
    }

    /** Puts older messages (oldest first) before the ones shown. */
    public void addMessages(List<EMMessage> older) {
        // Unlike addMessage, there is no id check, so any message already shown would appear
        // twice.
        messages.addAll(0, older);
        notifyDataSetChanged();
    }

    public EMMessage getMessage(int position) {
        return messages.get(position);
    }

    public void removeMessage(int position) {
        messages.remove(position);
        notifyDataSetChanged();
    }

    public void clearMessages() {
        messages.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the first index whose id equals msgId, or -1. For example, ids a, b, c with msgId b
     * give 1.
     */
    private int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as id. Since addMessages inserts at the top, the same message gets
        // a new id after each history page.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        EMMessage message = messages.get(position);
        // A message with the isJoinMsg attribute is a notice row whatever its direction. Otherwise
        // SEND gives the sent layout and any other direction the received one.
        if (message.getBooleanAttribute("isJoinMsg", false)) {
            return ROW_NOTICE;
        }
        return message.direct == EMMessage.Direct.SEND ? ROW_SENT : ROW_RECEIVED;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final EMMessage message = messages.get(position);
        // Runs before binding, so a newly created message is already INPROGRESS and shows the
        // sending spinner on this pass.
        sendIfCreated(message);
        int rowType = getItemViewType(position);
        // Only a null convertView is inflated. A recycled view comes from the pool for the same
        // row type, so it already has the matching layout.
        if (convertView == null) {
            int layout = rowType == ROW_NOTICE ? R.layout.row_message_notice
                    : rowType == ROW_SENT ? R.layout.row_message_sent : R.layout.row_message_received;
            convertView = inflater.inflate(layout, parent, false);
        }

        TextView timeView = (TextView) convertView.findViewById(R.id.timestamp);
        // The time line shows on the first row, or when the gap to the previous row is over
        // TIME_GAP. For example, a message 6 minutes after the previous one gets a line, and one 4
        // minutes after does not.
        if (position == 0 || message.getMsgTime() - messages.get(position - 1).getMsgTime() > TIME_GAP) {
            timeView.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            timeView.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
        }
        TextView contentView = (TextView) convertView.findViewById(R.id.tv_chatcontent);
        // Notice rows stop after the text. No sender, menu or send status is bound, and the body
        // is cast to TextMessageBody.
        if (rowType == ROW_NOTICE) {
            contentView.setText(((TextMessageBody) message.getBody()).getMessage());
            return convertView;
        }

        bindSender(convertView, message, position, parent);
        bindContent(convertView, message, contentView);

        View bubble = convertView.findViewById(R.id.ll_click_area);
        // The listener captures this bind's position and message. Each bind of a reused row
        // replaces it.
        bubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent menu = new Intent(activity, MessageMenuDialog.class);
                // copy is true only for text messages. position lets the page find the row when
                // the dialog returns.
                menu.putExtra("position", position);
                menu.putExtra("copy", message.getType() == EMMessage.Type.TXT);
                activity.startActivityForResult(menu, 3);
                return true;
            }
        });

        if (rowType == ROW_SENT) {
            ProgressBar sending = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            // The spinner shows only while INPROGRESS and the failure icon only on FAIL. Both are
            // hidden for any other status.
            sending.setVisibility(message.status == EMMessage.Status.INPROGRESS ? View.VISIBLE : View.GONE);
            View failed = convertView.findViewById(R.id.msg_status);
            failed.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
            // Set on every sent row, but tappable only while the icon is visible. It asks to
            // resend with this type's request code, for example 8 for an image.
            failed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm(R.string.confirm_resend, resendRequest(message), position, parent);
                }
            });
        }
        return convertView;
    }

    /** Avatar (and nick in a group) of the sender; a long press on another user offers the blacklist. */
    private void bindSender(View row, EMMessage message, final int position, final ViewGroup parent) {
        ImageView avatar = (ImageView) row.findViewById(R.id.iv_userhead);
        String avatarUrl;
        // Own messages use the current user's avatar, or a null url when no user is set. No nick
        // and no long press are bound for them.
        if (message.direct == EMMessage.Direct.SEND) {
            UserPojo me = GuideMasterApp.getInstance().getCurrentUser();
            avatarUrl = me != null ? me.headIcon : null;
        } else {
            // One-to-one chats take the avatar from chatUser, which must then be non-null. Group
            // messages carry headUrl and nickname as attributes, and the sender id is the fallback
            // nick.
            avatarUrl = groupId == null ? chatUser.headIcon : message.getStringAttribute("headUrl", null);
            TextView nick = (TextView) row.findViewById(R.id.tv_userid);
            if (groupId != null) {
                nick.setText(message.getStringAttribute("nickname", message.getFrom()));
                nick.setVisibility(View.VISIBLE);
            } else {
                nick.setVisibility(View.GONE);
            }
            // Bound only on received rows, which recycle only among received rows, so sent avatars
            // never carry it.
            avatar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    confirm(R.string.sure_add_to_black_list, 25, position, parent);
                    return true;
                }
            });
        }
        // Requested at avatarSize by avatarSize, with user_default_pic as both fallback drawables.
        ImageLoader.getInstance().displayWithFallback(avatarUrl, avatar, avatarSize, avatarSize,
                R.drawable.user_default_pic, R.drawable.user_default_pic);
    }

    private void bindContent(View row, final EMMessage message, TextView contentView) {
        ImageView picture = (ImageView) row.findViewById(R.id.iv_sendPicture);
        ImageView voice = (ImageView) row.findViewById(R.id.iv_voice);
        TextView length = (TextView) row.findViewById(R.id.tv_length);
        View bubble = row.findViewById(R.id.ll_click_area);
        // Every content view starts hidden and the bubble click is cleared, because a recycled row
        // may still show the previous message's type.
        contentView.setVisibility(View.GONE);
        picture.setVisibility(View.GONE);
        voice.setVisibility(View.GONE);
        length.setVisibility(View.GONE);
        bubble.setOnClickListener(null);
        // findViewById returns null when the row has no such view, hence the check.
        View unread = row.findViewById(R.id.iv_unread_voice);
        if (unread != null) {
            unread.setVisibility(View.GONE);
        }

        switch (message.getType()) {
            case TXT:
                contentView.setText(SmileUtils.getSmiledText(activity,
                        ((TextMessageBody) message.getBody()).getMessage()));
                contentView.setVisibility(View.VISIBLE);
                break;
            case IMAGE:
                // Uses the local file when it exists, otherwise a thumbnail path built from it. A
                // null path stays null and shows image_error.
                String imagePath = ((ImageMessageBody) message.getBody()).getLocalUrl();
                showPicture(picture, imagePath == null || new File(imagePath).exists()
                        ? imagePath : ImagePathUtil.buildThumbnailPath(imagePath));
                break;
            case VIDEO:
                final VideoMessageBody video = (VideoMessageBody) message.getBody();
                showPicture(picture, video.getLocalThumb());
                // For example, length 12 is shown as 12 followed by a double-quote mark.
                length.setText(video.getLength() + "\"");
                length.setVisibility(View.VISIBLE);
                bubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no local file yet, no player is opened and the tap is ignored.
                        if (video.getLocalUrl() == null) {
                            return;
                        }
                        Intent play = new Intent(Intent.ACTION_VIEW);
                        play.setDataAndType(Uri.fromFile(new File(video.getLocalUrl())), "video/*");
                        activity.startActivity(play);
                    }
                });
                break;
            case VOICE:
                boolean sent = message.direct == EMMessage.Direct.SEND;
                voice.setImageResource(sent ? R.drawable.chatto_voice_playing : R.drawable.chatfrom_voice_playing);
                voice.setVisibility(View.VISIBLE);
                length.setText(((VoiceMessageBody) message.getBody()).getLength() + "\"");
                length.setVisibility(View.VISIBLE);
                // The badge is used only on received voice rows. It is hidden once the message is
                // acked.
                ImageView badge = null;
                if (!sent) {
                    badge = (ImageView) unread;
                    badge.setVisibility(message.isAcked ? View.GONE : View.VISIBLE);
                }
                // A new VoicePlayer per bind gets the message, the icon, the badge (null for sent
                // rows) and this adapter.
                bubble.setOnClickListener(new VoicePlayer(message, voice, badge, this, activity));
                break;
            case FILE:
                contentView.setText(((FileMessageBody) message.getBody()).getFileName());
                contentView.setVisibility(View.VISIBLE);
                break;
            case LOCATION:
                contentView.setText(((LocationMessageBody) message.getBody()).getAddress());
                contentView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void showPicture(ImageView picture, String path) {
        // Decoded within a pictureSize square. A null path or a null bitmap from the decode shows
        // image_error instead.
        Bitmap bitmap = path == null ? null : BitmapUtil.decodeFile(new File(path), pictureSize, pictureSize, false);
        if (bitmap != null) {
            picture.setImageBitmap(bitmap);
        } else {
            picture.setImageResource(R.drawable.image_error);
        }
        picture.setVisibility(View.VISIBLE);
    }

    /** The resend request the pages know for each type. */
    private static int resendRequest(EMMessage message) {
        // TXT and any type not listed fall to 5. For example, a voice message yields 7.
        switch (message.getType()) {
            case VIDEO:
                return 6;
            case VOICE:
                return 7;
            case IMAGE:
                return 8;
            case FILE:
                return 10;
            case LOCATION:
                return 14;
            default:
                return 5;
        }
    }

    /** Asks through AlertDialog; OK returns the position (and the list's scroll) to the page. */
    private void confirm(int messageRes, int requestCode, int position, ViewGroup parent) {
        Intent intent = new Intent(activity, AlertDialog.class);
        intent.putExtra("msg", activity.getString(messageRes));
        intent.putExtra("title", activity.getString(R.string.dialog_title_system_msg));
        intent.putExtra("cancel", true);
        intent.putExtra("position", position);
        intent.putExtra("isGroup", groupId != null);
        // Scroll state is added only when the parent is an AdapterView. first is the top visible
        // index and top is its pixel offset, or 0 when no child is laid out.
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            intent.putExtra("first", list.getFirstVisiblePosition());
            intent.putExtra("top", list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** A message the page has just created goes out through the chat SDK, off the UI thread. */
    private void sendIfCreated(final EMMessage message) {
        // Only outgoing messages still in CREATE are sent. Every later getView sees another status
        // and returns, so each message is sent once.
        if (message.direct != EMMessage.Direct.SEND || message.status != EMMessage.Status.CREATE) {
            return;
        }
        // Set on the UI thread before the task starts, so a rebind during the send skips it and
        // shows the spinner.
        message.status = EMMessage.Status.INPROGRESS;
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    EMChatManager.getInstance().sendMessage(message);
                    // The status becomes SUCCESS only if sendMessage returns. An EaseMobException
                    // sets FAIL, which shows the resend icon.
                    message.status = EMMessage.Status.SUCCESS;
                } catch (EaseMobException e) {
                    message.status = EMMessage.Status.FAIL;
                }
                // The refresh is posted back to the UI thread, since notifyDataSetChanged must not
                // run on the background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
