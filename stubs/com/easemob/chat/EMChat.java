// Stand-in for the Easemob chat SDK: its entry point, keeping the app context; init starts a fresh in-memory chat world.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat INSTANCE = new EMChat();
    private Context appContext;

    public static EMChat getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        // A new app process starts with an empty in-memory SDK and server.
        EMChatManager.instance = new EMChatManager();
        EMGroupManager.instance = new EMGroupManager();
        EMContactManager.instance = new EMContactManager();
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void setAppInited() {
    }
}
