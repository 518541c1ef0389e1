/*
 * Checked exception pairing an integer status code with a message; the no-argument form leaves the
 * code at 0 and the message null.
 */
package com.velnebex.guidemaster.io.remote.promise.callback;

public final class StatusException extends Exception {

    public int statusCode;

    public StatusException() {
    }
    
    public StatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return statusCode;
    }
}
