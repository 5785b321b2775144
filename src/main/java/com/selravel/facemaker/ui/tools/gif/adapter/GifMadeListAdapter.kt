/*
 * Shows each made gif as a preview image plus the content of its first split entry, with a fixed
 * text when the split list is empty. Taps and long presses anywhere on an item go to a listener
 * set by the caller. When no listener is set, a long press is still reported as handled. A bottom
 * divider is shown only for items in the final row of two. Each image load is deferred until the
 * view has been laid out, so it can be sized to the view.
 */
package com.selravel.facemaker.ui.tools.gif.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.entity.diy.GifMadeInfo

class GifMadeListAdapter(context: Context) : BaseRecyclerAdapter<GifMadeInfo, GifMadeListAdapter.ViewHolder>(context) {

    var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(view: View?, viewType: Int, parent: ViewGroup): ViewHolder {
        return ViewHolder(view!!)
    }

    override fun getLayoutId(): Int {
        return R.layout.adapter_new_gif_made_list_item
    }

    override fun onBindViewHolder(holder: ViewHolder, data: GifMadeInfo, position: Int) {
        val imageView = holder.imageView
        // Load after layout so the view's measured size is known
        imageView.post {
            // fitCenter scales the whole image to fit inside the view, keeping its aspect ratio
            // and leaving any spare space empty.
            GlideApp.with(imageView.context)
                .load(data.filePath)
                .override(imageView.width, imageView.height)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .fitCenter()
                .into(imageView)
        }
        // Only the first split entry's content is shown. Later entries are ignored here.
        if (data.splitList.isNotEmpty()) {
            val gifBean = data.splitList[0]
            holder.firstText.text = gifBean.content
        } else {
            // This fixed placeholder text is shown when there are no split entries.
            holder.firstText.text = "暂无简介"
        }
        holder.allLayout.setOnClickListener {
            onItemClickListener?.onClick(data)
        }
        holder.allLayout.setOnLongClickListener {
            // When the listener is null the Elvis returns true, so the long press is consumed
            // rather than passed on.
            onItemClickListener?.onLongClick(data) ?: true
        }
        // Visible only on the last row of two. With 5 items that is position 4 alone; with 4
        // items, positions 2 and 3.
        holder.bottomLine.visibility = if (position / 2 != (itemCount - 1) / 2) View.GONE else View.VISIBLE
    }

    /**
     * The Boolean returned by onLongClick becomes the long-click handler's result, where true
     * marks the press as handled.
     */
    interface OnItemClickListener {
        fun onClick(info: GifMadeInfo)
        fun onLongClick(info: GifMadeInfo): Boolean
    }

    class ViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView) {
        val firstText: TextView by bindView(R.id.gif_first_text)

        val imageView: ImageView by bindView(R.id.image_view)

        val allLayout: LinearLayout by bindView(R.id.all_layout)

        val bottomLine: View by bindView(R.id.bottom_line)
    }
}
