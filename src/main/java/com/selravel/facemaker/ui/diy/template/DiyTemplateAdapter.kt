package com.selravel.facemaker.ui.diy.template

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp

class DiyTemplateAdapter(context: Context) : BaseRecyclerAdapter<String, DiyTemplateAdapter.ViewHolder>(context) {

    var onImageClickListener: ((String) -> Unit)? = null

    override fun onCreateViewHolder(view: View?, viewType: Int, parent: ViewGroup): ViewHolder {
        return ViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, data: String, position: Int) {
        // Posting waits until the ImageView has been laid out. Reading the width directly could
        // give 0 on a fresh view, and Glide would then be asked for a 0-pixel image.
        holder.imageView.post {
            GlideApp.with(context)
                    .load("file:///android_asset/template/" + data)
                    .placeholder(R.mipmap.ic_image_placeholder)
                    .override(holder.imageView.width, holder.imageView.width)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imageView)
        }

        // This path is relative to the assets root ("template/x.png"), not the asset URL used for
        // loading above.
        holder.imageView.setOnClickListener { onImageClickListener?.invoke("template/" + data) }
    }

    override fun getLayoutId(): Int {
        return R.layout.adapter_diy_template_item
    }

    class ViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView) {
        val imageView: ImageView by bindView(R.id.image_view)
    }
}
