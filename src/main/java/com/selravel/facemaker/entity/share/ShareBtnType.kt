/*
 * Lets an item report which of three kinds it is: share (0), collect (1) or download (2).
 */
package com.selravel.facemaker.entity.share

interface ShareBtnType {
    enum class ItemType(val type: Int) {
        SHARE(0),
        COLLECT(1),
        DOWNLOAD(2)
    }
    fun itemType(): ItemType
}
