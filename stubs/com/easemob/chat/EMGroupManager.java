// Stand-in for the Easemob chat SDK and its server: chat groups, their members and blacklists, in memory.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server is taken to hold every group the app's API names: getGroupFromServer of an id not
 * seen yet makes its record (named by its id, owner unknown, no members). A test may put a group
 * with its owner and members first through createOrUpdateLocalGroup(new EMGroup(...)).
 */
public class EMGroupManager {
    /** The error the app reads as a refused join. */
    static final int ERROR_JOIN_REFUSED = -1018;

    static EMGroupManager instance = new EMGroupManager();

    private final Map<String, EMGroup> groups = new HashMap<>();
    private final List<GroupReomveListener> listeners = new ArrayList<>();

    public static EMGroupManager getInstance() {
        return instance;
    }

    EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        EMChatManager.getInstance().requireLogin();
        if (groupId == null) {
            throw new EaseMobException(EMChatManager.ERROR_INVALID_PARAM, "no group id");
        }
        EMGroup group = groups.get(groupId);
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
        String me = EMChatManager.getInstance().requireLogin();
        EMGroup group = getGroupFromServer(groupId);
        group.getMembers().remove(username);
        if (!group.blacklist.contains(username)) {
            group.blacklist.add(username);
        }
        if (username.equals(me)) {
            for (GroupReomveListener listener : new ArrayList<>(listeners)) {
                listener.onUserRemoved(groupId, group.getGroupName());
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
