/*
 * Carries id, statusCode and statusMsg as wrapper types, bound by key through the only
 * constructor, so a key absent from the JSON leaves its field null; the class is not final and may
 * be subclassed.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

public class ApiResponse extends BasePojo {
    public Long id;
    public Integer statusCode;
    public String statusMsg;

    public ApiResponse(@JsonProperty("id") Long id,
                       @JsonProperty("statusCode") Integer statusCode,
                       @JsonProperty("statusMsg") String statusMsg
    ) throws IllegalAccessException, JsonException {
        this.id = id;
        this.statusCode = statusCode;
        this.statusMsg = statusMsg;
        checkMissing();
    }
}
