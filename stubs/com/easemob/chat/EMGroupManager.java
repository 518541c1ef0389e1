// Stand-in for the Easemob chat SDK and its server: chat groups, their members and blacklists, in memory.
package com.easemob.chat;

import apistub.ApiServer;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat server's groups are the topics of the app's API server (stubs/apistub, in this
 * process): a group not seen yet is read from its topic (title, owner, members) when first asked
 * for, and the API server tells this one of each later change (topicChanged, topicDeleted). An id
 * no topic has gets a record named by its id, owner unknown, no members.
 */
public class EMGroupManager {
    /** The error the app reads as a refused join. */
    static final int ERROR_JOIN_REFUSED = -1018;

    static EMGroupManager instance = new EMGroupManager();

    private final Map<String, EMGroup> groups = new ConcurrentHashMap<>();
    private final List<GroupReomveListener> listeners = new CopyOnWriteArrayList<>();

    public static EMGroupManager getInstance() {
        return instance;
    }

    EMGroup getGroup(String groupId) {
        EMGroup group = groups.get(groupId);
        if (group == null && (group = ApiServer.chatGroup(groupId)) != null) {
            EMGroup known = groups.putIfAbsent(groupId, group);
            group = known != null ? known : group;
        }
        return group;
    }

    public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        EMChatManager.getInstance().requireLogin();
        if (groupId == null) {
            throw new EaseMobException(EMChatManager.ERROR_INVALID_PARAM, "no group id");
        }
        EMGroup group = getGroup(groupId);
        if (group == null) {
            group = new EMGroup(groupId, groupId, "");
            groups.put(groupId, group);
        }
        return group;
    }

    public void createOrUpdateLocalGroup(EMGroup group) {
        groups.put(group.getGroupId(), group);
    }

    /** Every group is already in memory. */
    public void loadAllGroups() {
    }

    public void joinGroup(String groupId) throws EaseMobException {
        String me = EMChatManager.getInstance().requireLogin();
        EMGroup group = getGroupFromServer(groupId);
        if (group.blacklist.contains(me)) {
            throw new EaseMobException(ERROR_JOIN_REFUSED, "user is in the group's blacklist");
        }
        if (!group.getMembers().contains(me)) {
            group.getMembers().add(me);
        }
    }

    public void exitFromGroup(String groupId) throws EaseMobException {
        String me = EMChatManager.getInstance().requireLogin();
        getGroupFromServer(groupId).getMembers().remove(me);
    }

    public void exitAndDeleteGroup(String groupId) throws EaseMobException {
        getGroupFromServer(groupId);
        groups.remove(groupId);
    }

    /** Removes the user from the group and bars him; the current user's listeners are told. */
    public void blockUser(String groupId, String username) throws EaseMobException {
        EMChatManager.getInstance().requireLogin();
        bar(getGroupFromServer(groupId), username);
    }

    /**
     * From the API server: a user joined (member) or left its topic, was put on its blacklist
     * (barred, as blockUser does) or taken off it. A group not read yet has it when read.
     */
    public void topicChanged(String groupId, String username, boolean member, boolean barred) {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            return;
        }
        group.getMembers().remove(username);
        if (member) {
            group.getMembers().add(username);
        }
        if (barred) {
            bar(group, username);
        } else {
            group.blacklist.remove(username);
        }
    }

    /** From the API server: the topic is deleted; the current user's listeners are told when he is in it. */
    public void topicDeleted(String groupId) {
        EMGroup group = groups.remove(groupId);
        if (group != null && group.getMembers().contains(EMChatManager.getInstance().getCurrentUser())) {
            for (GroupReomveListener listener : new ArrayList<>(listeners)) {
                listener.onGroupDestroy(groupId, group.getGroupName());
            }
        }
    }

    private void bar(EMGroup group, String username) {
        group.getMembers().remove(username);
        if (!group.blacklist.contains(username)) {
            group.blacklist.add(username);
        }
        if (username.equals(EMChatManager.getInstance().getCurrentUser())) {
            for (GroupReomveListener listener : new ArrayList<>(listeners)) {
                listener.onUserRemoved(group.getGroupId(), group.getGroupName());
            }
        }
    }

    public void addGroupChangeListener(GroupReomveListener listener) {
        listeners.add(listener);
    }

    public void removeGroupChangeListener(GroupReomveListener listener) {
        listeners.remove(listener);
    }
}
