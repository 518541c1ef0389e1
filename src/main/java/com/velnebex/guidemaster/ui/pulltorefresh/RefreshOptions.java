/*
 * Holds two immutable settings made through Builder: build copies the builder's current values
 * into a new RefreshOptions, so later builder calls don't change options already built. The header
 * flag stays false unless defaultHeader is called. scrollDistance starts at 0.5 and
 * defaultScrollDistance sets that same value, so here it is always 0.5.
 */
package com.velnebex.guidemaster.ui.pulltorefresh;

/**
 * Settings of a PullToRefreshLayout: whether it shows its progress header while refreshing, and
 * how far (as a share of the layout height) a pull must travel to start a refresh.
 */
public final class RefreshOptions {
    final boolean showHeader;
    final float scrollDistance;

    private RefreshOptions(boolean showHeader, float scrollDistance) {
        this.showHeader = showHeader;
        this.scrollDistance = scrollDistance;
    }

    public static final class Builder {
        private boolean showHeader;
        private float scrollDistance = 0.5f;

        public Builder defaultHeader() {
            showHeader = true;
            return this;
        }

        /**
         * Half the layout height.
         */
        public Builder defaultScrollDistance() {
            scrollDistance = 0.5f;
            return this;
        }

        public RefreshOptions build() {
            return new RefreshOptions(showHeader, scrollDistance);
        }
    }
}
