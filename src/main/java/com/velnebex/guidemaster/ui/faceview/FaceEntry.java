/*
 * Read-only pair of a drawable resource id and its text.
 */
package com.velnebex.guidemaster.ui.faceview;

public final class FaceEntry {
    private String s;
    private int resId;

    public final int getResId() {
        return resId;
    }

    public final String getText() {
        return s;
    }
}
