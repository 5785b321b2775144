package com.selravel.facemaker.entity

import com.selravel.mobile.multiitemadapter.library.MultiItem

import java.io.Serializable

/**
 * A titled group of emojis, shown as one content card on the home pages.
 */
data class EmojGroupInfo(
        var title: String? = null,
        var imageList: List<EmojInfo> = arrayListOf()
) : MultiItem, Serializable {

    override fun getItemType(): Int {
        return HOME_CONTENT
    }
}
