/*
 * Feeds a GridView with one thumbnail per EmojInfo. Each uri is loaded as a center-cropped bitmap
 * into a square one sixth of the screen width wide, and a gif badge is shown when the uri ends in
 * "gif". Taps report the item together with its position as a SelectInfo.
 */
package com.selravel.facemaker.ui.emoj

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseListAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.entity.EmojInfo

class EmojListAdapter(context: Context) : BaseListAdapter<EmojInfo, EmojListAdapter.ViewHolder>(context) {

    /**
     * On a 1080-pixel-wide screen this gives 180-pixel thumbnails.
     */
    private val imageSize by lazy { SystemUtils.getScreenWidth(context) / 6 }

    var onItemClickListener: ((SelectInfo) -> Unit)? = null

    override fun bindView(viewHolder: ViewHolder, data: EmojInfo, position: Int) {
        // asBitmap decodes a still image, so gif thumbnails do not animate, which is why the
        // separate badge marks them.
        GlideApp.with(context)
                .asBitmap()
                .load(data.uri)
                .placeholder(R.mipmap.ic_image_placeholder)
                .override(imageSize, imageSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .centerCrop()
                .into(BitmapImageViewTarget(viewHolder.imageView))
        // The listener is re-set on every bind, so a reused view always reports its current item
        // and position.
        viewHolder.imageView.setOnClickListener { onItemClickListener?.invoke(SelectInfo(data, position)) }
        // A null uri compares as not true and counts as non-gif. The match is case-sensitive, so a
        // uri ending in "GIF" gets no badge.
        if (data.uri?.endsWith("gif") == true) {
            viewHolder.gifTag.visibility = View.VISIBLE
        } else {
            viewHolder.gifTag.visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.adapter_emoj_list
    }

    class ViewHolder : BaseListAdapter.BaseViewHolder() {
        val imageView: ImageView by bindView(R.id.emoj_image)
        val gifTag: ImageView by bindView(R.id.gif_tag)
    }

    /**
     * pos is the item's index in the adapter data. EmojListActivity passes it to the share dialog
     * alongside the same list.
     */
    data class SelectInfo(val emojInfo: EmojInfo, val pos: Int)
}
