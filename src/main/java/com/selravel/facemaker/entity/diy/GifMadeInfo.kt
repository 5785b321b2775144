/*
 * Pairs a file path with a list of frame-range entries, each carrying text content, a color and a
 * size. The nested class is Serializable too, so the whole object can be serialized as one.
 */
package com.selravel.facemaker.entity.diy

import android.graphics.Color
import java.io.Serializable

data class GifMadeInfo(
        var filePath: String? = null,
        var splitList: List<GifMadeSplitInfo> = ArrayList()
): Serializable{
    /**
     * Text defaults to white at size 17, and both frame bounds default to 0.
     */
    data class GifMadeSplitInfo(
            var id: String? = null,
            var startFrame: Int = 0,
            var endFrame: Int = 0,
            var content: String? = null,
            var textColor: Int = Color.WHITE,
            var textSize: Float = 17f
    ): Serializable
}
