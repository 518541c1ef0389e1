/*
 * Paging position and size, starting at index 1 with 10 items; the setters store any value without
 * checks.
 */
package com.velnebex.guidemaster.io.remote.promise.param;

public final class PageParams {
    int index;
    int count;

    public PageParams() {
        index = 1;
        count = 10;
    }

    public final int getCount() {
        return count;
    }

    public final int getIndex() {
        return index;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

}
