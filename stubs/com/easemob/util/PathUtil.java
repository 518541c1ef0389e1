// Stand-in for the Easemob chat SDK: the folders it keeps chat files in (under the app's files dir).
package com.easemob.util;

import com.easemob.chat.EMChat;

import java.io.File;

public class PathUtil {
    private static final PathUtil INSTANCE = new PathUtil();

    public static PathUtil getInstance() {
        return INSTANCE;
    }

    public File getImagePath() {
        File dir = new File(EMChat.getInstance().getAppContext().getFilesDir(), "image");
        dir.mkdirs();
        return dir;
    }
}
