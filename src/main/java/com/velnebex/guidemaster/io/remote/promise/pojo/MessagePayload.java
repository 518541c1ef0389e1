/*
 * Groups a list of MessageBody items with a GroupInfoExt value, each element bound through
 * MessageBody's annotated constructor; a missing bodies key leaves the list null, not empty.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import java.util.List;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 消息附录. <br>
 */
public final class MessagePayload extends BasePojo {
    public List<MessageBody> bodies;
    public GroupInfoExt ext;

    public MessagePayload(){

    }

    public MessagePayload(
            @JsonProperty("bodies") List<MessageBody> bodies,
            @JsonProperty("ext") GroupInfoExt ext) throws JsonException, IllegalAccessException {
        this.bodies = bodies;
        this.ext = ext;
    }
}
