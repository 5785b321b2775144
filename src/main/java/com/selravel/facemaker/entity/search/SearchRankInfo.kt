/*
 * Pairs a search keyword, which may be null, with an integer count.
 */
package com.selravel.facemaker.entity.search

import java.io.Serializable

data class SearchRankInfo(
        var keyword: String? = "",
        var count: Int = 0
) : Serializable
