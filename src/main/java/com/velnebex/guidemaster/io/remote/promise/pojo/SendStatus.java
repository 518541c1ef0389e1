/*
 * Wraps one Integer isSent; Jackson uses the annotated constructor, and the empty one leaves
 * isSent null, so check it for null before unboxing.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 发送消息的返回体. <br>
 */
public final class SendStatus extends BasePojo {
    public Integer isSent;

    public SendStatus() {}

    public SendStatus(@JsonProperty("isSent") Integer isSent) throws JsonException, IllegalAccessException {
        this.isSent = isSent;
        checkMissing();
    }
}
