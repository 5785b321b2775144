/*
 * Plugs into Matisse's selection filters: only GIF items are checked, and a failed check returns a
 * dialog cause carrying the error message, while null lets the item be picked.
 */
package com.selravel.facemaker.view.photopicker

import android.content.Context
import com.selravel.facemaker.R
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.filter.Filter
import com.zhihu.matisse.internal.entity.IncapableCause
import com.zhihu.matisse.internal.entity.Item
import com.zhihu.matisse.internal.utils.PhotoMetadataUtils

/**
 * Rejects GIFs smaller than minWidth x minHeight px or larger than maxSizeInBytes.
 */
class GifSizeFilter(
    private val minWidth: Int,
    private val minHeight: Int,
    private val maxSizeInBytes: Int
) : Filter() {

    override fun constraintTypes(): Set<MimeType> = setOf(MimeType.GIF)

    override fun filter(context: Context, item: Item): IncapableCause? {
        // needFiltering passes items outside constraintTypes, so non-GIF items are never measured.
        if (!needFiltering(context, item)) return null
        val size = PhotoMetadataUtils.getBitmapBound(context.contentResolver, item.contentUri)
        if (size.x < minWidth || size.y < minHeight || item.size > maxSizeInBytes) {
            // The message gets minWidth and the byte limit in megabytes; minHeight is not part of
            // it.
            return IncapableCause(IncapableCause.DIALOG, context.getString(R.string.error_gif, minWidth,
                PhotoMetadataUtils.getSizeInMB(maxSizeInBytes.toLong()).toString()))
        }
        return null
    }
}
