/*
 * Describes one tool entry and turns its integer toolType into a ToolsType, which supplies the
 * activity class to open and a default drawable. getUIClass, getDefaultIcon and getType each call
 * buildToolsType anew, so a change to toolType shows up in their next results.
 */
package com.selravel.facemaker.entity.tools

import android.app.Activity

import com.selravel.facemaker.R
import com.selravel.facemaker.ui.tools.diygif.DiyGifListActivity
import com.selravel.facemaker.ui.tools.gif.GifListActivity
import com.selravel.facemaker.ui.tools.lab.GifLabActivity

import java.io.Serializable

data class ToolsInfo(
        var id: String = "",
        var title: String = "",
        var description: String = "",
        var iconUrl: String = "",
        var toolType: Int = 0
) : Serializable {
    /**
     * Returns null for unknown codes because UNDEFINED carries no activity, so check the result
     * before starting it.
     */
    fun getUIClass(): Class<out Activity>? {
        return buildToolsType(toolType).clazz
    }

    fun getDefaultIcon(): Int {
        return buildToolsType(toolType).iconId
    }

    fun getType(): ToolsType {
        return buildToolsType(toolType)
    }

    /**
     * Codes 1 to 3 map to a tool; any other code yields UNDEFINED.
     */
    fun buildToolsType(type: Int): ToolsType {
        return when (type) {
            ToolsType.GIF_TEMPLATE.type -> ToolsType.GIF_TEMPLATE
            ToolsType.GIF_DIY.type -> ToolsType.GIF_DIY
            ToolsType.GIF_LAB.type -> ToolsType.GIF_LAB
            else -> ToolsType.UNDEFINED
        }
    }

    enum class ToolsType(val type: Int, val clazz: Class<out Activity>?, val iconId: Int) {
        /**
         * Any unmatched code ends up here: for example, the default toolType 0 gets no activity
         * and the close icon.
         */
        UNDEFINED(-1, null, R.drawable.ic_close),
        GIF_TEMPLATE(1, GifListActivity::class.java, R.drawable.ic_tools_gif_temp),
        GIF_DIY(2, DiyGifListActivity::class.java, R.drawable.ic_tools_gif_diy),
        GIF_LAB(3, GifLabActivity::class.java, R.drawable.ic_tools_gif_lab)
    }
}
