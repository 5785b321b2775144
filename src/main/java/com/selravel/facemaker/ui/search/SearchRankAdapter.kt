/*
 * Shows search keywords as tags, each with the keyword text and a close button. The type given at
 * construction applies to every item: the close button is hidden for SEARCH_HOT and shown for
 * HISTORY. A tap on the whole row calls onItemClickListener, and a tap on the close button calls
 * onItemDeleteClickListener, each with the bound item.
 */
package com.selravel.facemaker.ui.search

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.tagview.TagAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.entity.search.SearchRankInfo

/**
 * Description : 搜索关键字 adapter
 */

class SearchRankAdapter(context: Context, private val type: Type = Type.SEARCH_HOT): TagAdapter<SearchRankInfo, SearchRankAdapter.ViewHolder>(context) {

    override fun getLayoutId(): Int {
        return R.layout.adapter_search_rank_item
    }

    var onItemClickListener: ((SearchRankInfo) -> Unit)? = null
    var onItemDeleteClickListener: ((SearchRankInfo) -> Unit)? = null

    override fun bindView(viewHolder: ViewHolder,
                          data: SearchRankInfo, position: Int) {
        viewHolder.searchKey.text = data.keyword
        // The default type is SEARCH_HOT, so the close button stays hidden unless HISTORY is
        // passed.
        viewHolder.closeBtn.visibility = if (type == Type.SEARCH_HOT) View.GONE else View.VISIBLE
        viewHolder.allLayout.setOnClickListener {
            onItemClickListener?.invoke(data)
        }
        // The handler is attached even in SEARCH_HOT mode, but a GONE button cannot be tapped.
        viewHolder.closeBtn.setOnClickListener {
            onItemDeleteClickListener?.invoke(data)
        }
    }

    class ViewHolder:TagAdapter.TagViewHolder() {
        val searchKey: TextView by bindView(R.id.search_key)

        val closeBtn: ImageView by bindView(R.id.search_close_btn)

        val allLayout: LinearLayout by bindView(R.id.all_layout)
    }

    enum class Type {
        SEARCH_HOT,
        HISTORY
    }
}
