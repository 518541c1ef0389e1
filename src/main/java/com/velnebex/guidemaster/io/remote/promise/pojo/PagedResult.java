/*
 * Pairs a Page of counters with a list of T; since T is erased at runtime, the caller's type
 * information decides what Jackson builds for each list element.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import java.util.List;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class PagedResult<T> extends BasePojo {
    public Page page;
    public List<T> list;

    public PagedResult(@JsonProperty("page") Page page, @JsonProperty("list") List<T> list) throws IllegalAccessException, JsonException {
        this.page = page;
        this.list = list;
        checkMissing();
    }
}
