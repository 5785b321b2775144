package com.selravel.facemaker.entity.tools

import java.io.File
import java.io.Serializable

data class DiyGifSourceInfo(
        var id: Long = -1L,
        @GifSourceType
        var type: Int = 0,
        var uri: String = "",
        var crtDt: Long = System.currentTimeMillis(),
        var optDt: Long = System.currentTimeMillis()
) : Serializable {
    // type 0 is a local file, anything else is loaded by its uri string
    fun getLoadUri(): Any {
        // Callers get either a File or a String, so the loader must accept both.
        return when (type) {
            0 -> File(uri)
            else -> uri
        }
    }
}
