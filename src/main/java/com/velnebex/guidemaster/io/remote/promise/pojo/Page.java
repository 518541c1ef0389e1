/*
 * Carries four nullable Integer paging counters exactly as read from JSON, bound by key through
 * the annotated constructor; a key missing from the JSON leaves its counter null, so unboxing it
 * throws NullPointerException.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class Page<T> extends BasePojo {
    public Integer totalCount;
    public Integer currCount;
    public Integer totalPage;
    public Integer currPage;

    public Page(@JsonProperty("totalCount") Integer totalCount,
                @JsonProperty("currCount") Integer currCount,
                @JsonProperty("totalPage") Integer totalPage,
                @JsonProperty("currPage") Integer currPage) throws IllegalAccessException, JsonException {
        this.totalCount = totalCount;
        this.currCount = currCount;
        this.totalPage = totalPage;
        this.currPage = currPage;
        checkMissing();
    }
}
