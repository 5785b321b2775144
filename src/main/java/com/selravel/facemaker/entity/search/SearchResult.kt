/*
 * Wraps one page of search hits with a flag telling whether another page can be fetched.
 */
package com.selravel.facemaker.entity.search

import com.selraren.mobile.jmvclibrary.utils.json.JsonField

import java.io.Serializable

data class SearchResult(
        @JsonField("list")
        var emojList: MutableList<SearchEmojInfo> = ArrayList(),
        @JsonField("more")
        var more: Int = 0
) : Serializable {
    fun loadmoreEnable(): Boolean {
        // Only the value 1 allows loading more, so the default 0 or any other number ends paging.
        return more == 1
    }
}
