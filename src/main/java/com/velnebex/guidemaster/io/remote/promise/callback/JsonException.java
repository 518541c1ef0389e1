/*
 * Checked exception carrying only a message; JsonUtil wraps JSON read failures in it.
 */
package com.velnebex.guidemaster.io.remote.promise.callback;

public final class JsonException extends Exception {

    public JsonException() {
    }
    
    public JsonException(String detailMessage) {
        super(detailMessage);
    }
}
