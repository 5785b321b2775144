/*
 * Shows a GIF's caption splits as a list under a top bar, with a text view shown only while the
 * list is empty. User actions go out through OnSplitListEventListener: the top bar's left button
 * asks for a new split, the "生成" text sends the adapter's current items to onBuildGif, and a tap
 * on a row reports that split. A long press deletes a split locally after a confirm dialog. The
 * host pushes data back through initData, onCreateNewSplit and onUpdateSplit, and uses getNextId
 * and getNextTextColor to seed a new split from the last row.
 */
package com.selravel.facemaker.ui.tools.diygif.made.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.entity.diy.GifMadeInfo
import com.selravel.facemaker.view.TopBar

class DiyGifSplitListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val topBar by bindView<TopBar>(R.id.top_bar)
    private val recyclerView by bindView<RecyclerView>(R.id.recycler_view)
    private val noDataView by bindView<TextView>(R.id.no_data_view)

    var onSplitListEventListener : OnSplitListEventListener? = null
    /**
     * Created on first use, which is the assignment to recyclerView in init.
     */
    private val adapter : SplitAdapter by lazy {
        SplitAdapter(context)
    }

    init {
        // The top bar, list and empty view are children of this inflated layout, so this inflate
        // call must run before any of them is used below.
        inflate(context, R.layout.view_diy_gif_create_split_list_layout, this)

        recyclerView.layoutManager = LinearLayoutManager(context)

        recyclerView.adapter = adapter

        topBar.setOnLeftClickListener {
            onSplitListEventListener?.onAddNewSplit()
        }

        topBar.addRightText("生成", "build_gif") {
            // The list is read at click time, so it includes every add, edit and delete made
            // before the click.
            onSplitListEventListener?.onBuildGif(adapter.getData())
        }

        adapter.onSplitItemEventListener = object : SplitAdapter.OnSplitItemEventListener {
            override fun onClick(splitInfo: GifMadeInfo.GifMadeSplitInfo) {
                onSplitListEventListener?.onSplitClick(splitInfo)
            }

            override fun onLongClick(splitInfo: GifMadeInfo.GifMadeSplitInfo): Boolean {
                // Deletion happens only on the positive button, and cancel leaves the list
                // unchanged.
                AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_tips)
                    .setMessage("确定要删除该字幕么?")
                    .setPositiveButton(R.string.dialog_sure) {dialog, _ ->
                        dialog.dismiss()
                        adapter.removeData(splitInfo)
                        // Refreshed after removal so the empty view appears once the last split is
                        // deleted.
                        refreshNoDataView()
                    }
                    .setNegativeButton(R.string.dialog_cancel) {dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true
            }

        }
    }

    fun initData(splitInfos : List<GifMadeInfo.GifMadeSplitInfo>) {
        adapter.setData(splitInfos)

        refreshNoDataView()
    }

    fun onCreateNewSplit(splitInfo: GifMadeInfo.GifMadeSplitInfo) {
        adapter.addData(splitInfo)
        refreshNoDataView()
    }

    /**
     * Copies the frame range, text, color and size into the first item whose id matches, then
     * rebinds the whole list. If no id matches, nothing is changed but the list is still reset.
     * The item count never changes here, so the empty view is not refreshed.
     */
    fun onUpdateSplit(splitInfo: GifMadeInfo.GifMadeSplitInfo) {
        val datas = adapter.getData()
        run updateStep@{
            datas.forEach {
                if (it.id == splitInfo.id) {
                    it.startFrame = splitInfo.startFrame
                    it.endFrame = splitInfo.endFrame
                    it.content = splitInfo.content
                    it.textColor = splitInfo.textColor
                    it.textSize = splitInfo.textSize
                    // Leaves only the run block, so the setData call below still runs after a
                    // match.
                    return@updateStep
                }
            }
        }
        adapter.setData(datas)
    }

    /**
     * Ids are decimal integer strings: an empty list gives "1", and a last id of "4" gives "5".
     * The result comes from the last row only, not from the largest id.
     */
    fun getNextId() : String {
        return if (adapter.getItemCount() == 0)
            "1"
        else {
            (adapter.lastItem!!.id!!.toInt() + 1).toString()
        }
    }

    /**
     * A new split reuses the last row's color, and white is used when there are no rows.
     */
    fun getNextTextColor() : Int {
        return if (adapter.getItemCount() == 0)
            ContextCompat.getColor(context, R.color.white)
        else {
            adapter.lastItem!!.textColor
        }
    }

    private fun refreshNoDataView() {
        noDataView.visibility = if (adapter.getItemCount() == 0) VISIBLE else GONE
    }

    private class SplitAdapter(context : Context) : BaseRecyclerAdapter<GifMadeInfo.GifMadeSplitInfo, SplitAdapter.ViewHolder>(context) {

        var onSplitItemEventListener : OnSplitItemEventListener? = null

        override fun getLayoutId(): Int {
            return R.layout.adapter_diy_gif_create_split_list_item
        }

        override fun onCreateViewHolder(view: View?, viewType: Int, parent: ViewGroup): ViewHolder {
            return ViewHolder(view!!)
        }

        /**
         * Listeners are set again on every bind, so they always capture the row's current data.
         */
        override fun onBindViewHolder(holder: ViewHolder, data: GifMadeInfo.GifMadeSplitInfo, position: Int) {
            holder.content.text = data.content

            // Shown 1-based as "start-end", for example "3-10", like the edit panel.
            holder.range.text = "${data.startFrame + 1}-${data.endFrame + 1}"

            holder.allLayout.setOnClickListener {
                onSplitItemEventListener?.onClick(data)
            }

            holder.allLayout.setOnLongClickListener {
                // With no listener the press is not consumed.
                onSplitItemEventListener?.onLongClick(data) ?: false
            }
        }

        class ViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView) {

            val allLayout by bindView<LinearLayout>(R.id.all_layout)
            val content by bindView<TextView>(R.id.split_content)
            val range by bindView<TextView>(R.id.split_range)

        }

        interface OnSplitItemEventListener {
            fun onClick(splitInfo: GifMadeInfo.GifMadeSplitInfo)
            fun onLongClick(splitInfo: GifMadeInfo.GifMadeSplitInfo) : Boolean
        }

    }

    interface OnSplitListEventListener {
        fun onAddNewSplit()
        fun onSplitClick(splitInfo : GifMadeInfo.GifMadeSplitInfo)
        fun onBuildGif(splitList: List<GifMadeInfo.GifMadeSplitInfo>)
    }
}
