/*
 * Adapts AbsListView.OnScrollListener to optional lambdas: each interface method passes its
 * arguments to the callback stored for it, and does nothing while that callback is null. The
 * setters return the listener itself so calls can be chained, and a later call replaces the
 * earlier callback instead of adding another.
 */
package com.selravel.facemaker.view.listener

import android.widget.AbsListView

@Suppress("ProtectedInFinal")
open class SimpleAbsListViewScrollListener: AbsListView.OnScrollListener {

    private var scrollStateChangedCallback: ((view: AbsListView?, scrollState: Int) -> Unit)? = null
    private var scrollCallback: ((view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) -> Unit)? = null

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        scrollStateChangedCallback?.invoke(view, scrollState)
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        scrollCallback?.invoke(view, firstVisibleItem, visibleItemCount, totalItemCount)
    }

    fun onScrollStateChanged(callback: (view: AbsListView?, scrollState: Int) -> Unit): SimpleAbsListViewScrollListener {
        this.scrollStateChangedCallback = callback
        return this
    }

    fun onScroll(callback: (view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) -> Unit): SimpleAbsListViewScrollListener {
        this.scrollCallback = callback
        return this
    }

}
