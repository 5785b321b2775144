/*
 * Binds search-result items into a list: each item's uri is loaded as a bitmap through Glide into
 * the holder's image, and a tag image is shown when the uri contains "gif". Clicks on the image
 * pass that item's data to onItemClickListener. getLayoutId supplies the row layout, and
 * ViewHolder binds the two image views by id.
 */
package com.selravel.facemaker.ui.search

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
import com.selravel.facemaker.entity.search.SearchEmojInfo

class SearchAdapter(context: Context): BaseListAdapter<SearchEmojInfo, SearchAdapter.ViewHolder>(context) {

    /**
     * Computed once, on first bind. A 1080-pixel-wide screen gives 270, so each bitmap is
     * requested at 270 by 270.
     */
    private val imageSize by lazy {
        SystemUtils.getScreenWidth(this.context) / 4
    }

    var onItemClickListener: ((SearchEmojInfo) -> Unit)? = null

    override fun bindView(viewHolder: ViewHolder, data: SearchEmojInfo, position: Int) {
        // DiskCacheStrategy.ALL and the enabled memory cache let rows scrolled back into view
        // reuse earlier loads.
        GlideApp.with(context)
                .asBitmap()
                .load(data.uri)
                .placeholder(R.mipmap.ic_image_placeholder)
                .override(imageSize, imageSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .fitCenter()
                .into(BitmapImageViewTarget(viewHolder.imageView))
        // The listener is read at click time, so setting it after binding still works. When it is
        // null, the click does nothing.
        viewHolder.imageView.setOnClickListener {
            onItemClickListener?.invoke(data)
        }
        // This matches "gif" anywhere in the uri. Both branches set the visibility, so the tag
        // never keeps a holder's earlier state.
        if (data.uri.contains("gif")) {
            viewHolder.gifTag.visibility = View.VISIBLE
        } else {
            viewHolder.gifTag.visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int = R.layout.adapter_search_result

    class ViewHolder: BaseListAdapter.BaseViewHolder() {
        val imageView: ImageView by bindView(R.id.emoj_image)

        val gifTag: ImageView by bindView(R.id.gif_tag)
    }
}
