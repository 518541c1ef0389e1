/*
 * Holds one message body as ten nullable fields; Jackson fills them through the annotated
 * constructor, and the empty constructor leaves every one null.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 消息主体. <br>
 */
public final class MessageBody extends BasePojo {

    public String type;
    public String action;
    public String msg;
    public String url;
    public String filename;
    /**
     * file_length is a Long while length is an Integer, so a number beyond the int range fits the
     * first but not the second.
     */
    public Long file_length;
    public String thumb;
    public String thumb_secret;
    public String secret;
    public Integer length;

    public MessageBody() {}

    /**
     * Parameter keys repeat the snake_case field names such as thumb_secret, so serialized output
     * and parsed input use the same keys.
     */
    public MessageBody(
            @JsonProperty("type") String type,
            @JsonProperty("action") String action,
            @JsonProperty("msg") String msg,
            @JsonProperty("url") String url,
            @JsonProperty("filename") String filename,
            @JsonProperty("file_length") Long file_length,
            @JsonProperty("thumb") String thumb,
            @JsonProperty("thumb_secret") String thumb_secret,
            @JsonProperty("secret") String secret,
            @JsonProperty("length") Integer length
    ) throws JsonException, IllegalAccessException {
        this.type = type;
        this.action = action;
        this.msg = msg;
        this.url = url;
        this.filename = filename;
        this.file_length = file_length;
        this.thumb = thumb;
        this.thumb_secret = thumb_secret;
        this.secret = secret;
        this.length = length;
        checkMissing();
    }
}
