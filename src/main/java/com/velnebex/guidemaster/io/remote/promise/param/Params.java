/*
 * Marker interface with no members; UserParams implements it.
 */
package com.velnebex.guidemaster.io.remote.promise.param;

public interface Params {
}
