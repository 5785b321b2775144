/*
 * Pauses image loading while a list flings and resumes it when the list goes idle or is dragged by
 * touch, using a scroll-state callback that the constructor registers on the parent listener.
 */
package com.selravel.facemaker.view.listener

import android.content.Context
import android.widget.AbsListView
import com.selravel.facemaker.app.GlideApp

class GlideLoadScrollListener(context: Context) : SimpleAbsListViewScrollListener() {

    init {
        onScrollStateChanged { _, scrollState ->
            when(scrollState) {
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE ,
                AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
                    // Resume only when loading is paused, so repeated idle or touch reports do
                    // nothing.
                    if (GlideApp.with(context).isPaused) {
                        GlideApp.with(context).resumeRequests()
                    }
                }
                AbsListView.OnScrollListener.SCROLL_STATE_FLING -> {
                    if (!GlideApp.with(context).isPaused) {
                        GlideApp.with(context).pauseRequests()
                    }
                }
            }
        }
    }

}
