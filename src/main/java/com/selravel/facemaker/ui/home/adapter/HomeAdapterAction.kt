/*
 * Actions the fragment triggers on pull-to-refresh and on load-more.
 */
package com.selravel.facemaker.ui.home.adapter

interface HomeAdapterAction {
    fun onRefresh()

    fun onLoadMore()
}
