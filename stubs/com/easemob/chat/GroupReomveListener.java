// Stand-in for the Easemob chat SDK: listener told when the current user is removed from a group or a group is destroyed.
package com.easemob.chat;

public abstract class GroupReomveListener {
    public abstract void onUserRemoved(String groupId, String groupName);

    public abstract void onGroupDestroy(String groupId, String groupName);
}
