// Stand-in for the Easemob chat SDK: a chat group as the server keeps it (name, owner, members, blacklist).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    private final String groupId;
    private final String groupName;
    private final String owner;
    private final List<String> members = new ArrayList<>();
    final List<String> blacklist = new ArrayList<>();

    /** A group with its owner as first member (an empty owner when the group's owner is unknown). */
    public EMGroup(String groupId, String groupName, String owner) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.owner = owner;
        if (!owner.isEmpty()) {
            members.add(owner);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    /** The live member list (user names). */
    public List<String> getMembers() {
        return members;
    }
}
