/*
 * Lists the entries of a string array resource in a vertical RecyclerView and opens the tapped
 * entry in a browsable app. onCreate attaches a LinearLayoutManager and the lazily built adapter,
 * then hands the adapter the array as a list. The adapter inflates one item layout per row, puts
 * each string into the holder's title view, and gives that view a click listener that uses the
 * same string as a URI.
 */
package com.selravel.facemaker.ui.setting

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.R

class OpenSourceSupportListActivity: UMBaseActivity() {

    override fun getLayoutResId() = R.layout.activity_open_source_support

    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)

    /**
     * Lazy, so the adapter is built with the activity's context on first use, which happens in
     * onCreate after super.onCreate.
     */
    private val adapter by lazy { OpenSourceAdapter(context) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recyclerView.apply {
            // The activity is named explicitly because inside apply the bare names context and
            // adapter would resolve to the RecyclerView's own properties.
            layoutManager = LinearLayoutManager(this@OpenSourceSupportListActivity.context)
            adapter = this@OpenSourceSupportListActivity.adapter
        }
        adapter.data = resources.getStringArray(R.array.openSourceSupport).toList()
    }

    class OpenSourceAdapter(context: Context) : BaseRecyclerAdapter<String, OpenSourceAdapter.ViewHolder>(context) {

        override fun getLayoutId() = R.layout.adapter_open_source_item

        override fun onCreateViewHolder(view: View?, viewType: Int, parent: ViewGroup): OpenSourceAdapter.ViewHolder {
            return ViewHolder(view!!)
        }

        override fun onBindViewHolder(holder: OpenSourceAdapter.ViewHolder, data: String, position: Int) {
            holder.title.run {
                text = data
                setOnClickListener {
                    // The shown row text is parsed as the URI, so each array entry has to be a
                    // complete address for the VIEW intent to find a handler.
                    val content = Uri.parse(data)
                    this@OpenSourceAdapter.context.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            setData(content)
                        }
                    )
                }
            }
        }

        class ViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView) {

            val title: TextView by bindView(R.id.title)

        }

    }

}
