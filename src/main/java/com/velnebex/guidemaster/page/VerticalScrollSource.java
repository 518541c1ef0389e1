/*
 * Lets a vertically scrollable view register the ScrollCallback it reports scroll changes to.
 */
package com.velnebex.guidemaster.page;

/**
 * 可垂直滚动的视图
 */
public interface VerticalScrollSource {

    void setOnVerticalScrolledListener(ScrollCallback listener);
}
