/*
 * Binds each collected image to a row and passes user actions back to the host through two
 * optional callbacks. Glide loads each row's uri, a tap sends the item converted by toEmoj to the
 * image callback, and the cancel button sends the raw item to the cancel callback. A long press on
 * any image sets the shared deleteMode flag, and every bind reads that flag to show or hide that
 * row's cancel button.
 */
package com.selravel.facemaker.ui.mine

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseListAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.entity.EmojInfo

class MyCollectAdapter(context: Context) : BaseListAdapter<CollectInfo, MyCollectAdapter.ViewHolder>(context) {

    // redraws all items so the cancel buttons follow the mode
    var deleteMode = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onCancelCollectClickListener: ((CollectInfo) -> Unit)? = null

    var onImageClickListener: ((EmojInfo) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.adapter_my_collect
    }

    override fun bindView(viewHolder: ViewHolder, data: CollectInfo, position: Int) {
        // Listeners are set again on every bind, so a recycled row calls back with its current
        // item, not a previous one.
        viewHolder.checkBox.setOnClickListener {
            onCancelCollectClickListener?.invoke(data)
        }

        val imageView = viewHolder.imageView
        // posted so the view already has its measured size
        imageView.post {
            GlideApp.with(imageView.context).load(data.uri)
                    .placeholder(R.mipmap.ic_image_placeholder)
                    .override(imageView.width, imageView.height)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .fitCenter()
                    .into(imageView)
        }

        imageView.setOnClickListener {
            onImageClickListener?.invoke(data.toEmoj())
        }

        imageView.setOnLongClickListener {
            deleteMode = true
            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire.
            return@setOnLongClickListener true
        }

        // Both branches set the visibility because a recycled row would otherwise keep the
        // previous mode's state.
        if (deleteMode) {
            viewHolder.checkBox.visibility = View.VISIBLE
        } else {
            viewHolder.checkBox.visibility = View.GONE
        }
    }

    class ViewHolder : BaseListAdapter.BaseViewHolder() {
        val imageView: ImageView by bindView(R.id.emoj_image)

        val checkBox: LinearLayout by bindView(R.id.check_box)
    }
}
