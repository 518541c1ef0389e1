// Stand-in for the Easemob chat SDK: its local message store (messages live in memory here).
package com.easemob.chat;

public class EMChatDB {
    private static final EMChatDB INSTANCE = new EMChatDB();

    public static EMChatDB getInstance() {
        return INSTANCE;
    }

    public void updateMessageAck(String msgId, boolean acked) {
        EMMessage message = EMChatManager.getInstance().getMessage(msgId);
        if (message != null) {
            message.isAcked = acked;
        }
    }
}
