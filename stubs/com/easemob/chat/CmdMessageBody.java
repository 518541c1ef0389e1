// Stand-in for the Easemob chat SDK: command message body (its action).
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
    public final String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }
}
