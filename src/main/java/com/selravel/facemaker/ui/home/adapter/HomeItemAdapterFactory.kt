/*
 * Picks the adapter for a tab. A tab named "home" gets HomeItemAdapter whatever its type; other
 * tabs get the group or list adapter by type.
 */
package com.selravel.facemaker.ui.home.adapter

import android.content.Context

import com.selravel.facemaker.entity.EmojGroupInfo
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.entity.EmojTabInfo
import com.selravel.facemaker.entity.GROUP
import com.selravel.facemaker.ui.home.HomeItemAction

fun createHomeItemAdapter(
    tabInfo: EmojTabInfo,
    context: Context,
    view: HomeItemAction
): HomeAdapterAction {
    return when (tabInfo.tab) {
        "home" -> {
            HomeItemAdapter(view, context)
        }
        else -> if (tabInfo.type == GROUP) {
            OtherGroupItemAdapter(tabInfo, view, context)
        } else {
            OtherListItemAdapter(tabInfo, view, context)
        }
    }
}

fun EmojGroupInfo.getImageAtPos(pos: Int): EmojInfo? {
    // Returns null past the end; for example, pos 3 in a three-image group gives null.
    return if (imageList.size > pos) imageList[pos] else null
}
