// Stand-in for the Easemob chat SDK: chat options (notification settings are not used here; speaker on).
package com.easemob.chat;

public class EMChatOptions {
    private boolean useSpeaker = true;

    public void setAcceptInvitationAlways(boolean value) {
    }

    public void setShowNotificationInBackgroud(boolean value) {
    }

    public void setNoticeBySound(boolean value) {
    }

    public void setNoticedByVibrate(boolean value) {
    }

    public boolean getUseSpeaker() {
        return useSpeaker;
    }
}
