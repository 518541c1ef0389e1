/*
 * Models one chat message as seven nullable fields, with the nested payload bound by Jackson into
 * a MessagePayload before this constructor runs.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class ChatMessage extends BasePojo {
    public Long timestamp;
    public String from;
    public String msg_id;
    public String to;
    public String groupId;
    public String chat_type;
    public MessagePayload payload;

    public ChatMessage() {}

    /**
     * The keys match the field names exactly, mixing snake_case msg_id and chat_type with
     * camelCase groupId, so renaming a field changes its serialized key but not the key this
     * constructor reads.
     */
    public ChatMessage(@JsonProperty("timestamp") Long timestamp, @JsonProperty("from") String from, @JsonProperty("msg_id") String msg_id, @JsonProperty("to") String to, @JsonProperty("groupId") String groupId, @JsonProperty("chat_type") String chat_type, @JsonProperty("payload") MessagePayload payload) throws JsonException, IllegalAccessException {
        this.timestamp = timestamp;
        this.from = from;
        this.msg_id = msg_id;
        this.to = to;
        this.groupId = groupId;
        this.chat_type = chat_type;
        this.payload = payload;
        checkMissing();
    }
}
