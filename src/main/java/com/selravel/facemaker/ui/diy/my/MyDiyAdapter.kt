/*
 * Binds each DiyEmojInfo to a cell that loads the image at its filePath with Glide. Tap and
 * long-press on that image are passed to an optional listener, along with the item and its list
 * position.
 */
package com.selravel.facemaker.ui.diy.my

import android.content.Context
import android.widget.ImageView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseListAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.entity.diy.DiyEmojInfo

class MyDiyAdapter(context: Context) : BaseListAdapter<DiyEmojInfo, MyDiyAdapter.ViewHolder>(context) {

    /**
     * It can be left null. Then taps do nothing, and long-presses are still reported as handled.
     */
    var onItemClickListener: OnItemOperateListener? = null


    override fun getLayoutId(): Int = R.layout.adapter_diy_emoj_item

    override fun bindView(viewHolder: ViewHolder, data: DiyEmojInfo, position: Int) {
        GlideApp.with(context).load(data.filePath).into(viewHolder.emojImage)
        // Both listeners are set again on every bind because cells are reused. This keeps the
        // captured data and position matched to the item now shown.
        viewHolder.emojImage.setOnClickListener {
            onItemClickListener?.onClick(data, position)
        }
        viewHolder.emojImage.setOnLongClickListener {
            // With no listener, this returns true, so the long-press counts as consumed.
            onItemClickListener?.onLongClick(data, position) ?: true
        }
    }

    interface OnItemOperateListener {
        fun onClick(info: DiyEmojInfo, position: Int)
        fun onLongClick(info: DiyEmojInfo, position: Int): Boolean
    }

    class ViewHolder : BaseListAdapter.BaseViewHolder() {
        val emojImage by bindView<ImageView>(R.id.emoj_image)
    }
}
