package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

public class BasePojo {
    protected void checkMissing() throws IllegalAccessException, JsonException {
    }

    /**
     * Counts public fields, including static ones. For SearchResult that is 5 + 8 = 13.
     */
    protected int getFieldCount() {
        return getClass().getFields().length;
    }
}
