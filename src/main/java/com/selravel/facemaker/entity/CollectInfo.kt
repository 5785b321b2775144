package com.selravel.facemaker.entity

import java.io.Serializable

/**
 * A row of tb_collect_file: id is md5(uri), uri a network address or a local file path.
 */
data class CollectInfo(
        var id: String? = "",
        var uri: String? = ""
) : Serializable {

    /**
     * A local path gives type 1 (file), anything else type 0 (network). The name is the last
     * path segment, used when the picture is saved.
     */
    fun toEmoj(): EmojInfo {
        val path = uri ?: ""
        val name = path.substringBefore('?').substringAfterLast('/')
        return EmojInfo(desc = "", name = name, path = "", uri = uri,
                type = if (path.startsWith("/")) 1 else 0)
    }
}
