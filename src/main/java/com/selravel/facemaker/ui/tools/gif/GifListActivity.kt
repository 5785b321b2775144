/*
 * Shows GIF templates in a two-column grid with pull-to-refresh, filled from a cached list and
 * from a network request. onCreate sets up the views first, then wires the refresh and item-click
 * listeners, then starts an automatic refresh and loads the cache. Each successful response
 * replaces the adapter's data and overwrites the cached list under the same key that getFromCache
 * reads. The empty-state text is recomputed after the cache load and after every request finishes.
 */
package com.selravel.facemaker.ui.tools.gif

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.diy.GifTemplateInfo
import com.selravel.facemaker.entity.tools.ToolsInfo
import com.selravel.facemaker.model.gif.GetGifNewListRequester
import com.selravel.facemaker.ui.tools.gif.adapter.GifListAdapter
import com.selravel.facemaker.view.TopBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class GifListActivity : UMBaseActivity() {

    private val topBar: TopBar by bindView(R.id.top_bar)
    private val smartRefreshLayout: SmartRefreshLayout by bindView(R.id.smart_refresh_layout)
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    private val noDataView: TextView by bindView(R.id.no_data_view)
    private val settingCacheModel: SettingCacheModel by bindModel(SettingCacheModel::class.java)
    /**
     * Built lazily on first access, which happens in initView when it is attached to the recycler
     * view.
     */
    private val adapter: GifListAdapter by lazy { GifListAdapter(2, getContext()) }

    override fun getLayoutResId() = R.layout.activity_gif_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        registerListener()
        initData()
    }

    private fun initView() {
        // If the "data" extra is absent, the top bar keeps its layout title.
        val info: ToolsInfo? = intent.getSerializableExtra("data") as ToolsInfo?
        info?.let {
            topBar.setTitle(it.title)
        }

        val manager = GridLayoutManager(getContext(), 2)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter

        // Only pull-down refresh is enabled; there is no paging, so each refresh reloads the whole
        // list.
        smartRefreshLayout.setEnableLoadMore(false)
        smartRefreshLayout.setEnableRefresh(true)
    }

    private fun registerListener() {
        smartRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshList()
            }
        })

        // Passes the tapped template and its ImageView, along with the name "image_view", to
        // startMadeListActivity.
        adapter.onItemClickListener = { data: GifTemplateInfo, imageView: ImageView ->
            startMadeListActivity(getContext(), data, "image_view", imageView)
        }
    }

    private fun initData() {
        // Starts a refresh through the layout, which calls onRefresh and so refreshList; the
        // cached list is loaded right after it.
        smartRefreshLayout.autoRefresh()
        getFromCache()
    }

    private fun getFromCache() {
        val cacheList = settingCacheModel.getList("cache_new_gif_template_list", GifTemplateInfo::class.java)
        adapter.setData(cacheList)
        refreshNoDataView()
    }

    private fun refreshList() {
        val getTmplRequester = GetGifNewListRequester(
                OnHttpResult<List<GifTemplateInfo>>()
                        .onPreHandleResult {
                            // Ends the refresh indicator with a 500 ms delay.
                            smartRefreshLayout.finishRefresh(500)
                        }
                        .onResultSuccess {
                            //处理正确的返回内容
                            settingCacheModel.putList("cache_new_gif_template_list", it.t)
                            adapter.setData(it.t)
                        }
                        .onHandleFinish {
                            //处理完成，若要执行一些善后操作可于此处处置。
                            refreshNoDataView()
                        })
        getTmplRequester.execute()
    }



    private fun refreshNoDataView() {
        // For example, an empty cache on first launch followed by an empty response leaves the
        // item count at 0 and shows the text.
        noDataView.visibility = if (adapter.getItemCount() == 0) View.VISIBLE else View.GONE
    }

}
