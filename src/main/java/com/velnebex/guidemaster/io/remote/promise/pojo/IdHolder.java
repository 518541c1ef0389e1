/*
 * Wraps a single Integer id under the JSON key id; the empty constructor leaves id null and,
 * unlike the annotated one, skips checkMissing.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * ID型的JSON体. <br>
 */
public final class IdHolder extends BasePojo {
    public Integer id;

    public IdHolder() {}

    public IdHolder(@JsonProperty("id") Integer id) throws IllegalAccessException, JsonException {
        this.id = id;
        checkMissing();
    }
}
