/*
 * Callbacks an adapter gets to stop or enable its host's refresh and load-more gestures.
 */
package com.selravel.facemaker.ui.home

interface HomeItemAction {
    fun stopRefresh()

    fun setRefreshEnable(enable: Boolean)

    fun stopLoadMore()

    fun setLoadMoreEnable(enable: Boolean)
}
