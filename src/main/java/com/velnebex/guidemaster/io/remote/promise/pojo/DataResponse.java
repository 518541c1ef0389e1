/*
 * Response envelope with id, statusCode and statusMsg plus a typed data value, declared afresh
 * rather than inherited from ApiResponse.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class DataResponse<T extends BasePojo> extends BasePojo {
    public Long id;
    public Integer statusCode;
    public String statusMsg;
    /**
     * Erasure hides T at runtime, so the concrete type of data must come from the caller's type
     * information when Jackson reads the response.
     */
    public T data;

    public DataResponse(@JsonProperty("id") Long id,
                        @JsonProperty("statusCode") Integer statusCode,
                        @JsonProperty("statusMsg") String statusMsg,
                        @JsonProperty("data") T data)
            throws IllegalAccessException, JsonException {
        this.id = id;
        this.statusCode = statusCode;
        this.statusMsg = statusMsg;
        this.data = data;
        checkMissing();
    }
}
