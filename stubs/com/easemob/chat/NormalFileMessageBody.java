// Stand-in for the Easemob chat SDK: file message body.
package com.easemob.chat;

import java.io.File;

public class NormalFileMessageBody extends FileMessageBody {
    public NormalFileMessageBody(File file) {
        super(file);
    }
}
