/*
 * Binds DiyGifSourceInfo items to square image cells loaded with Glide, and forwards taps and long
 * presses to a listener set by the owning screen. Storing the list and inflating rows are left to
 * BaseRecyclerAdapter; this class supplies the layout id, the holder and the binding.
 */
package com.selravel.facemaker.ui.tools.diygif

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo

class DiyGifListAdapter(context: Context): BaseRecyclerAdapter<DiyGifSourceInfo, DiyGifListAdapter.ViewHolder>(context) {

    /**
     * Computed once on first bind as a third of the screen width; for example, 1080 px gives 360
     * px. It is used as the square decode size for every image.
     */
    private val imageSize by lazy {
        SystemUtils.getScreenWidth(context) / 3
    }

    var onItemEventListener: OnItemEventListener? = null

    override fun getLayoutId(): Int {
        return R.layout.adapter_diy_gif_source_item
    }

    override fun onCreateViewHolder(view: View?, viewType: Int, parent: ViewGroup): ViewHolder {
        return ViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, data: DiyGifSourceInfo, position: Int) {
        // asBitmap loads a still image rather than an animation, cached on disk and in memory and
        // center-cropped to imageSize by imageSize.
        GlideApp.with(context)
            .asBitmap()
            .load(data.getLoadUri())
            .placeholder(R.mipmap.ic_image_placeholder)
            .override(imageSize, imageSize)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .centerCrop()
            .into(BitmapImageViewTarget(holder.imageView))

        // Listeners are set again on every bind and capture the current item, so a recycled cell
        // always reports the item it now shows.
        holder.imageView.setOnClickListener {
            onItemEventListener?.onClick(data)
        }
        holder.imageView.setOnLongClickListener {
            // With no listener set, the long press returns false and is not consumed.
            onItemEventListener?.onLongClick(data) ?: false
        }
    }


    class ViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView) {
        val imageView: ImageView by bindView(R.id.image_view)
    }

    interface OnItemEventListener {
        fun onClick(diyGifSourceInfo: DiyGifSourceInfo)
        fun onLongClick(diyGifSourceInfo: DiyGifSourceInfo): Boolean
    }

}
