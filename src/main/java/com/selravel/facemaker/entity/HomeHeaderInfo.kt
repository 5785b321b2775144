/*
 * Header row for a multi-type list, whose item type is always HOME_HEADER.
 */
package com.selravel.facemaker.entity

import com.selravel.mobile.multiitemadapter.library.MultiItem

import java.io.Serializable

data class HomeHeaderInfo(
        val title: String? = null,
        val url: String = ""
) : MultiItem, Serializable {
    override fun getItemType(): Int {
        return HOME_HEADER
    }

}
