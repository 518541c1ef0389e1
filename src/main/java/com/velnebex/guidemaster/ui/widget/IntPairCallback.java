/*
 * Callback that delivers a pair of ints, an id and its value.
 */
package com.velnebex.guidemaster.ui.widget;

public interface IntPairCallback {
    void onPair(int id, int value);
}
