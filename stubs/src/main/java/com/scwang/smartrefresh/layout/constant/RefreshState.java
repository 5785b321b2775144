// Stand-in for SmartRefreshLayout 1.x's RefreshState (not served by any registry): the states this
// stand-in's layout goes through.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None(false, false),
    PullDownToRefresh(false, false),
    PullUpToLoad(false, false),
    Refreshing(true, false),
    Loading(true, false),
    RefreshFinish(false, true),
    LoadFinish(false, true);

    /** Refreshing or loading is under way. */
    public final boolean isOpening;
    /** A finished refresh or load is closing. */
    public final boolean isFinishing;

    RefreshState(boolean isOpening, boolean isFinishing) {
        this.isOpening = isOpening;
        this.isFinishing = isFinishing;
    }
}
