/*
 * String counterpart of IdHolder: one id read from the JSON key id and kept as a String, so no
 * numeric range limit applies to it.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 字符串ID型的JSON体. <br>
 */
public final class StringId extends BasePojo {
    public String id;

    public StringId() {}

    public StringId(@JsonProperty("id") String id) throws JsonException, IllegalAccessException {
        this.id = id;
        checkMissing();
    }
}
