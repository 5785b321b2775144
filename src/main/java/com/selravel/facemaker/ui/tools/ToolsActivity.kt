/*
 * Shows a two-column grid of tools, first from a locally cached list and then from a network
 * request whose successful result replaces the grid and is written back to the cache. Both sources
 * pass through the same filter, so tools of UNDEFINED type never appear. The empty-state text is
 * recomputed when the request finishes.
 */
package com.selravel.facemaker.ui.tools

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.tools.ToolsInfo
import com.selravel.facemaker.model.tab.GetToolsListRequester

class ToolsActivity: UMBaseActivity() {

    private val recyclerView by bindView<RecyclerView>(R.id.recycler_view)
    private val noDataView by bindView<TextView>(R.id.no_data_view)

    private val adapter by lazy { ToolsAdapter(context) }

    private val settingCacheModel by bindModel<SettingCacheModel>()

    override fun getLayoutResId(): Int = R.layout.activity_tools

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter = adapter
        // Filling the adapter from cache before the request starts means the grid already has rows
        // while the network call is pending.
        readFromCache()
        (OnHttpResult<List<ToolsInfo>>()
                .onResultSuccess {
                    // The non-null assertion throws if a success result arrives without a list.
                    adapter.setData(filterList(it.t!!))
                    // The unfiltered list is cached; filtering is redone when it is read back.
                    saveToCache(it.t)
                }
                .onResultFailed {  }
                .onHandleFinish { refreshNoDataView() }).let {
            GetToolsListRequester(it)
        }.execute()
    }

    private fun filterList(list: List<ToolsInfo>) = list.filter { it.getType() != ToolsInfo.ToolsType.UNDEFINED }

    private fun readFromCache() {
        adapter.setData(filterList(settingCacheModel.getList("cache_tools_list", ToolsInfo::class.java)))
    }

    private fun saveToCache(t: List<ToolsInfo>?) {
        settingCacheModel.putList("cache_tools_list", t)
    }

    private fun refreshNoDataView() {
        // Visible only when the adapter holds zero rows, whether from cache or network.
        noDataView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

}
