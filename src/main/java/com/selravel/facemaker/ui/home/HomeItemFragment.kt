/*
 * Shows one emoji tab as a pull-to-refresh list, using the group layout for GROUP tabs and the
 * list layout for all others. The fragment builds an adapter from the serialized tab info and
 * passes itself in as the HomeItemAction. The refresh layout's refresh and load-more gestures are
 * forwarded to that adapter. Double and long tab clicks arrive through TabHostModel and act only
 * while a view exists.
 */
package com.selravel.facemaker.ui.home

import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.BaseAdapter

import com.selraren.mobile.jmvclibrary.app.BaseFragment
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.entity.EmojTabInfo
import com.selravel.facemaker.entity.GROUP
import com.selravel.facemaker.model.tab.TabHostModel
import com.selravel.facemaker.ui.home.adapter.HomeAdapterAction
import com.selravel.facemaker.ui.home.adapter.createHomeItemAdapter
import com.selravel.facemaker.view.TAB_EVENT_DOUBLE_CLICK
import com.selravel.facemaker.view.TAB_EVENT_LONG_CLICK
import com.selravel.facemaker.view.listener.GlideLoadScrollListener
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout

/**
 * The tab goes into the arguments Bundle, which Android keeps when it recreates the fragment, so
 * tabInfo can always be read back from it.
 */
fun newHomeItemFragment(emojTabInfo: EmojTabInfo) = HomeItemFragment().apply {
    arguments = Bundle().apply {
        putSerializable(KEY_TAB, emojTabInfo)
    }
}

private const val KEY_TAB = "key_tab"

class HomeItemFragment : BaseFragment(), HomeItemAction {
    private val smartRefreshLayout: SmartRefreshLayout by com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView(R.id.smart_refresh_layout)
    private val listView: AbsListView by com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView(R.id.list_view)

    private val tabHostModel: TabHostModel by bindModel(TabHostModel::class.java)

    private val tabInfo by lazy {
        // The `!!` and cast throw if the fragment was not built through newHomeItemFragment.
        arguments!!.getSerializable(KEY_TAB) as EmojTabInfo
    }
    /**
     * Lazy and held by the fragment, not the view, so loaded data outlives onDestroyView.
     */
    private val adapter: HomeAdapterAction by lazy {
        createHomeItemAdapter(tabInfo, context, this)
    }

    /**
     * True only between onViewCreated and onDestroyView. The tab listener stays registered for the
     * fragment's whole life, so it must not touch views outside that window.
     */
    private var isActiveFragment = false

    override fun getLayoutResId(): Int {
        if (tabInfo.type == GROUP) {
            return R.layout.fragment_home_item_group
        } else {
            return R.layout.fragment_home_item_list
        }
    }

    // event 2 scrolls to the top and refreshes, event 4 only scrolls to the top
    private val onEventListener = object : TabHostModel.OnTabItemEventListener {
        override fun onClick(tabEvent: Int) {
            if (tabEvent == TAB_EVENT_DOUBLE_CLICK) {
                // While the refresh header is opening or finishing, a double click is ignored, so
                // it never restarts a refresh that is already under way.
                if (!smartRefreshLayout.state.isOpening && (!smartRefreshLayout.state.isFinishing) && isActiveFragment) {
                    listView.setSelection(0)
                    smartRefreshLayout.autoRefresh()
                }
            } else if (tabEvent == TAB_EVENT_LONG_CLICK) {
                if (isActiveFragment) {
                    listView.setSelection(0)
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered under the key "home", which onDestroy must repeat to remove this same
        // listener.
        tabHostModel.hangOnEvent("home", onEventListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        tabHostModel.hangUpEvent("home", onEventListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isActiveFragment = true
        // Every adapter the factory returns must also be a BaseAdapter, or this cast throws.
        listView.adapter = adapter as BaseAdapter
        smartRefreshLayout.setOnRefreshListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                adapter.onRefresh()
            }
        })
        smartRefreshLayout.setOnLoadMoreListener(object : com.scwang.smartrefresh.layout.listener.OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                adapter.onLoadMore()
            }
        })
        listView.setOnScrollListener(GlideLoadScrollListener(context))

        // The adapter belongs to the fragment, so a recreated view may still have data, and autoRefresh()
        // runs only when it is empty.
        if ((adapter as BaseAdapter).isEmpty) {
            smartRefreshLayout.autoRefresh()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isActiveFragment = false
    }

    /**
     * The adapter reaches these through the HomeItemAction it was given; each one only delegates
     * to the refresh layout.
     */
    override fun stopRefresh() {
        smartRefreshLayout.finishRefresh()
    }

    override fun setRefreshEnable(enable: Boolean) {
        smartRefreshLayout.setEnableRefresh(enable)
    }

    override fun stopLoadMore() {
        smartRefreshLayout.finishLoadMore()
    }

    override fun setLoadMoreEnable(enable: Boolean) {
        smartRefreshLayout.setEnableLoadMore(enable)
    }
}
