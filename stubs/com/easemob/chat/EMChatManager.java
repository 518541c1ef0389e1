// Stand-in for the Easemob chat SDK and its server: login, conversations and messages in memory; delivers to the logged-in user by broadcast.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One process holds both the app's side and the server: sendMessage stores a message sent by the
 * logged-in user, and delivers a message another user sends to the logged-in user (its from is
 * another user, its to is the current user or a group the current user is a member of), as the
 * SDK does: stored in its conversation as an unread received message, then an ordered broadcast
 * on getNewMessageBroadcastAction() with "from" and "msgid" (cmd messages: a broadcast on
 * getCmdMessageBroadcastAction() with "msgid" and "message"). This is how a test plays the other
 * user.
 */
public class EMChatManager {
    static final int ERROR_NOT_LOGGED_IN = -1;
    static final int ERROR_INVALID_PARAM = -2;

    static EMChatManager instance = new EMChatManager();

    private final EMChatOptions chatOptions = new EMChatOptions();
    private final List<EMConnectionListener> connectionListeners = new ArrayList<>();
    /** Conversations of each user, as the server keeps them; the current user's are shown. */
    private final Map<String, Hashtable<String, EMConversation>> conversationsByUser = new HashMap<>();
    private final Map<String, EMMessage> messagesById = new HashMap<>();
    private final List<EMMessage> carried = new CopyOnWriteArrayList<>();
    private String currentUser;

    public static EMChatManager getInstance() {
        return instance;
    }

    /** Calls back on the caller's thread; the app's callbacks post their UI work themselves. */
    public void login(String username, String password, EMCallBack callback) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            callback.onError(ERROR_INVALID_PARAM, "invalid username or password");
            return;
        }
        currentUser = username;
        for (EMConnectionListener listener : new ArrayList<>(connectionListeners)) {
            listener.onConnected();
        }
        callback.onSuccess();
    }

    public void logout() {
        currentUser = null;
    }

    public boolean isConnected() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public void activityResumed() {
    }

    /** Every conversation is already in memory. */
    public void loadAllConversations() {
    }

    public Hashtable<String, EMConversation> getAllConversations() {
        Hashtable<String, EMConversation> conversations = conversationsByUser.get(currentUser);
        if (conversations == null) {
            conversations = new Hashtable<>();
            conversationsByUser.put(currentUser, conversations);
        }
        return conversations;
    }

    /** The conversation with a user or a group, created empty when there is none yet. */
    public EMConversation getConversation(String username) {
        Hashtable<String, EMConversation> conversations = getAllConversations();
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username,
                    EMGroupManager.getInstance().getGroup(username) != null);
            conversations.put(username, conversation);
        }
        return conversation;
    }

    public boolean deleteConversation(String username) {
        EMConversation conversation = getAllConversations().remove(username);
        if (conversation != null) {
            conversation.clear();
        }
        return conversation != null;
    }

    public void clearConversation(String username) {
        EMConversation conversation = getAllConversations().get(username);
        if (conversation != null) {
            conversation.clear();
        }
    }

    public EMMessage getMessage(String msgId) {
        return messagesById.get(msgId);
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    /** Stores the message in its conversation (the second argument is not used here). */
    public void saveMessage(EMMessage message, boolean unused) {
        getConversation(peerOf(message)).addMessage(message);
    }

    public void sendMessage(EMMessage message) throws EaseMobException {
        String me = requireLogin();
        if (message.getFrom() == null) {
            message.setFrom(me);
        }
        if (!me.equals(message.getFrom())) {
            // Sent by another user: the server passes it on; it reaches this process only when
            // addressed to the current user.
            message.status = EMMessage.Status.SUCCESS;
            carry(message);
            if (isForCurrentUser(message)) {
                deliver(message);
            }
            return;
        }
        message.direct = EMMessage.Direct.SEND;
        message.status = EMMessage.Status.SUCCESS;
        carry(message);
        if (message.getType() != EMMessage.Type.CMD) {
            getConversation(peerOf(message)).addMessage(message);
        }
    }

    /**
     * The chat messages (not cmd) this server carried since the app started, oldest first: the API
     * server's chat history (stubs/apistub, in this process) reads them.
     */
    public List<EMMessage> getCarriedMessages() {
        return carried;
    }

    private void carry(EMMessage message) {
        if (message.getType() != EMMessage.Type.CMD) {
            carried.add(message);
        }
    }

    /** Sends a read receipt to the sender (who is not in this process) and marks the message. */
    public void ackMessageRead(String username, String msgId) throws EaseMobException {
        requireLogin();
        EMMessage message = getMessage(msgId);
        if (message != null) {
            message.isAcked = true;
        }
    }

    /** Attachments are local files here: the fetch succeeds when the file is there. */
    public void asyncFetchMessage(EMMessage message) {
        MessageBody body = message.getBody();
        String path = body instanceof FileMessageBody ? ((FileMessageBody) body).getLocalUrl() : null;
        message.status = path == null || new File(path).isFile()
                ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
    }

    public String getNewMessageBroadcastAction() {
        return action("newmsg");
    }

    public String getCmdMessageBroadcastAction() {
        return action("cmdmsg");
    }

    public String getAckMessageBroadcastAction() {
        return action("ackmsg");
    }

    public String getDeliveryAckMessageBroadcastAction() {
        return action("deliverymsg");
    }

    public String getIncomingVoiceCallBroadcastAction() {
        return action("incomingvoicecall");
    }

    private static String action(String name) {
        return "easemob." + name + "." + EMChat.getInstance().getAppContext().getPackageName();
    }

    String requireLogin() throws EaseMobException {
        if (currentUser == null) {
            throw new EaseMobException(ERROR_NOT_LOGGED_IN, "not logged in to the chat server");
        }
        return currentUser;
    }

    void index(EMMessage message) {
        messagesById.put(message.getMsgId(), message);
    }

    void unindex(EMMessage message) {
        messagesById.remove(message.getMsgId());
    }

    /** The conversation a message belongs to: the group, or the user at the other end. */
    private static String peerOf(EMMessage message) {
        if (message.getChatType() == EMMessage.ChatType.GroupChat
                || message.direct == EMMessage.Direct.SEND) {
            return message.getTo();
        }
        return message.getFrom();
    }

    private boolean isForCurrentUser(EMMessage message) {
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            EMGroup group = EMGroupManager.getInstance().getGroup(message.getTo());
            return group != null && group.getMembers().contains(currentUser);
        }
        return currentUser.equals(message.getTo())
                && !EMContactManager.getInstance().getBlackListUsernames().contains(message.getFrom());
    }

    private void deliver(EMMessage message) {
        message.direct = EMMessage.Direct.RECEIVE;
        Context context = EMChat.getInstance().getAppContext();
        if (message.getType() == EMMessage.Type.CMD) {
            Intent intent = new Intent(getCmdMessageBroadcastAction());
            intent.putExtra("msgid", message.getMsgId());
            intent.putExtra("message", message);
            context.sendBroadcast(intent);
            return;
        }
        EMConversation conversation = getConversation(peerOf(message));
        if (conversation.getMessage(message.getMsgId()) != null) {
            return;
        }
        conversation.addMessage(message);
        conversation.unreadMsgCount++;
        Intent intent = new Intent(getNewMessageBroadcastAction());
        intent.putExtra("from", message.getFrom());
        intent.putExtra("msgid", message.getMsgId());
        context.sendOrderedBroadcast(intent, null);
    }
}
