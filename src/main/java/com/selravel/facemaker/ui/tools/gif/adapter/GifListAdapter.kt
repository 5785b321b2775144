/*
 * Binds gif template entries into grid cells that show a title and a bitmap thumbnail, and hands
 * each tapped entry and its image view to a callback set by the caller. Every thumbnail is decoded
 * at one fixed size for all cells. The width is the screen width split evenly across the columns,
 * and the height is 0.6 of that width. Both sizes are computed once, on first use, and then reused
 * for every bind.
 */
package com.selravel.facemaker.ui.tools.gif.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.diy.GifTemplateInfo

class GifListAdapter(private val column: Int = 2, context: Context) : BaseRecyclerAdapter<GifTemplateInfo, GifListAdapter.ViewHolder>(context) {

    private val imageWidth by lazy {
        SystemUtils.getScreenWidth(app) / column
    }
    /**
     * With a 1080 px screen and 2 columns the width is 540, which gives a height of 324 after
     * truncation by toInt.
     */
    private val imageHeight by lazy {
        (imageWidth * 0.6).toInt()
    }

    var onItemClickListener: ((data: GifTemplateInfo, imageView: ImageView) -> Unit)? = null

    override fun onCreateViewHolder(view: View?, viewType: Int, parent: ViewGroup): ViewHolder {
        // The !! throws if the base adapter passes a null view.
        return ViewHolder(view!!)
    }

    override fun getLayoutId(): Int {
        return R.layout.adpter_new_gif_list_item
    }

    override fun onBindViewHolder(holder: ViewHolder, data: GifTemplateInfo, position: Int) {
        holder.templateTitle.text = data.title
        val imageView = holder.imageView
        imageView.apply {
            // The bitmap is decoded at the fixed cell size and center-cropped to fill it, so every
            // cell crops to the same shape.
            GlideApp.with(imageView.context)
                .asBitmap()
                .load(data.url)
                .placeholder(R.mipmap.ic_image_placeholder)
                .override(imageWidth, imageHeight)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .centerCrop()
                .into(BitmapImageViewTarget(imageView))
            // The listener is set again on every bind so the lambda captures the entry now in this
            // recycled holder. While onItemClickListener is null, taps do nothing.
            setOnClickListener {
                onItemClickListener?.invoke(data, imageView)
            }
        }
    }

    class ViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView) {
        val templateTitle: TextView by bindView(R.id.gif_template_title)

        val imageView: ImageView by bindView(R.id.image_view)
    }
}
