/*
 * Request body whose collectId comes through the constructor; content is no constructor argument,
 * starts as an empty string rather than null, and changes only by assigning the public field.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 收藏请求体. <br>
 */
public final class CollectRequest extends BasePojo {
    public Long collectId;
    public String content = "";

    public CollectRequest(@JsonProperty("collectId") Long collectId) throws IllegalAccessException, JsonException {
        this.collectId = collectId;
        checkMissing();
    }
}
