// Stand-in for the Easemob chat SDK and its server: each user's blacklist, in memory (messages from a blacklisted user are not delivered).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMContactManager {
    static EMContactManager instance = new EMContactManager();

    private final Map<String, List<String>> blacklists = new HashMap<>();

    public static EMContactManager getInstance() {
        return instance;
    }

    /** The current user's blacklist. */
    public List<String> getBlackListUsernames() {
        List<String> blacklist = blacklists.get(EMChatManager.getInstance().getCurrentUser());
        return blacklist == null ? new ArrayList<String>() : new ArrayList<>(blacklist);
    }

    public void addUserToBlackList(String username, boolean both) throws EaseMobException {
        String me = EMChatManager.getInstance().requireLogin();
        List<String> blacklist = blacklists.get(me);
        if (blacklist == null) {
            blacklist = new ArrayList<>();
            blacklists.put(me, blacklist);
        }
        if (!blacklist.contains(username)) {
            blacklist.add(username);
        }
    }

    public void deleteUserFromBlackList(String username) throws EaseMobException {
        String me = EMChatManager.getInstance().requireLogin();
        List<String> blacklist = blacklists.get(me);
        if (blacklist != null) {
            blacklist.remove(username);
        }
    }
}
