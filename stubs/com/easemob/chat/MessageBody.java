// Stand-in for the Easemob chat SDK: base of the message bodies (serialisable so a message can be parcelled).
package com.easemob.chat;

import java.io.Serializable;

public abstract class MessageBody implements Serializable {
}
