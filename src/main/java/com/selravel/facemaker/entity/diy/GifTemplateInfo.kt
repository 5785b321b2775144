/*
 * Describes a template by id, title, description and url, plus frame-range entries that each hold
 * a sample string. The nested class is Serializable too, so the whole object can be serialized as
 * one.
 */
package com.selravel.facemaker.entity.diy

import java.io.Serializable

data class GifTemplateInfo(
        var id: String? = null,
        var title: String? = null,
        var description: String? = null,
        var url: String? = null,
        var splitList: List<GifTemplateSplitInfo> = ArrayList()
): Serializable{
    /**
     * Both frame bounds default to 0.
     */
    data class GifTemplateSplitInfo(
            var id: String? = null,
            var startFrame: Int = 0,
            var endFrame: Int = 0,
            var sample: String? = null
    ): Serializable
}
