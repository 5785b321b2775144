/*
 * Renders each NoticeInfo as a row showing its title, styled by whether it has been read, with the
 * divider hidden on the last row and taps forwarded with the row's item. getLayoutId names the row
 * layout for BaseRecyclerAdapter, and onCreateViewHolder wraps the given view in a ViewHolder
 * whose three views are bound by id.
 */
package com.selravel.facemaker.ui.notice

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.entity.config.NoticeInfo

class NoticeAdapter(context: Context) : BaseRecyclerAdapter<NoticeInfo, NoticeAdapter.ViewHolder>(context) {

    /**
     * When left null, taps on a row do nothing.
     */
    var onItemClickListener: ((NoticeInfo) -> Unit)? = null

    override fun getLayoutId(): Int = R.layout.adapter_notice_item

    override fun onCreateViewHolder(view: View?, viewType: Int, parent: ViewGroup): ViewHolder {
        return ViewHolder(view!!)
    }

    /**
     * Both branches set the colour and the bold flag, because a recycled holder would otherwise
     * keep the styling of the item it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, data: NoticeInfo, position: Int) {
        holder.title.text = data.noticeTitle
        if (data.read) {
            holder.title.paint.isFakeBoldText = false
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.textContent))
        } else {
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.textTitle))
            holder.title.paint.isFakeBoldText = true
        }
        // Only the last row matches; with 3 items, position 2 hides its divider and positions 0
        // and 1 show theirs.
        holder.line.visibility = if (position == itemCount -1) View.GONE else View.VISIBLE
        holder.allLayout.setOnClickListener {
            onItemClickListener?.invoke(data)
        }
    }

    class ViewHolder(itemView: View): BaseRecyclerAdapter.BaseViewHolder(itemView) {
        val title: TextView by bindView(R.id.title)
        val line: View by bindView(R.id.line)
        val allLayout: LinearLayout by bindView(R.id.all_layout)
    }
}
