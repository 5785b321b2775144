/*
 * Holds one search hit read from JSON through the @JsonField keys, so out_id fills id and
 * image_url fills uri. toEmoj turns it into an EmojInfo, with desc, path and uri passed straight
 * through and a path parsed from uri.
 */
package com.selravel.facemaker.entity.search

import com.selraren.mobile.jmvclibrary.utils.FileUtils
import com.selraren.mobile.jmvclibrary.utils.json.JsonField
import com.selravel.facemaker.entity.EmojInfo

import java.io.Serializable

data class SearchEmojInfo(
        @JsonField("out_id")
        var id: String = "",
        // 原始地址
        @JsonField("image_url")
        var uri: String = "",
        @JsonField("desc")
        var desc: String = "",
        @JsonField("name")
        var name: String = "",
        @JsonField("path")
        var path: String = ""
) : Serializable {
    fun toEmoj(): EmojInfo {
        // Passes desc, FileUtils.parsePath(uri), path and uri in that order; uri feeds two arguments.
        return EmojInfo(desc, FileUtils.parsePath(uri), path, uri)
    }
}
