/*
 * Runs the home screen: a search box, a notice button with an unread badge, and a tab strip over a
 * pager of per-tab fragments. Tabs come first from a cached list in onCreate, then from
 * GetTabListRequester on the first view, and a successful non-empty result replaces and caches
 * them. The pager adapter shares the same tab list by reference, so initView must run after each
 * change to rebuild tabs and pages. Notice counts arrive both from a listener registered for the
 * fragment's lifetime and from an unread-count request on each view creation.
 */
package com.selravel.facemaker.ui.tab

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.selraren.mobile.jmvclibrary.app.BaseFragment
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.BadgeImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.startActivityWithShareElement
import com.selravel.facemaker.entity.EmojTabInfo
import com.selravel.facemaker.entity.config.NoticeInfo
import com.selravel.facemaker.model.config.ConfigModel
import com.selravel.facemaker.model.emoj.GetTabListRequester
import com.selravel.facemaker.ui.home.newHomeItemFragment
import com.selravel.facemaker.ui.notice.NoticeListActivity
import com.selravel.facemaker.ui.search.getStartSearchIntent
import com.selravel.facemaker.view.search.SimpleSearchView
import com.selravel.inject.annotation.OnClick
import com.selraren.mobile.jmvclibrary.utils.kt.logInfo

/**
 * Key under which the last non-empty fetched tab list is kept in SettingCacheModel.
 */
private const val CACHE_HOME_TAB_LIST = "cache_home_tab_list"

class HomeFragment : BaseFragment() {

    private val appbarLayout: AppBarLayout by bindView(R.id.appbar_layout)

    private val searchView: SimpleSearchView by bindView(R.id.search_view)

    private val newsBtn: BadgeImageView by bindView(R.id.btn_news)

    private val tabLayout: TabLayout by bindView(R.id.tab_layout)

    private val viewPager: ViewPager by bindView(R.id.view_pager)

    private val netErrorView: TextView by bindView(R.id.net_error)

    private val cacheModel by bindModel(SettingCacheModel::class.java)
    private val configModel by bindModel(ConfigModel::class.java)

    private val tabList = arrayListOf<EmojTabInfo>()

    /**
     * onViewCreated runs again whenever the view is recreated. This flag limits the automatic tab
     * fetch to the first view; a recreated view is built from the tabs already held.
     */
    private var isFirstEntry = true

    private val onNoticeListener = object: ConfigModel.OnNoticeListener {
        override fun onNoticeCountChange(count: Int) {
            newsBtn.setCount(count)
        }

        override fun onNoticeChange(notice: NoticeInfo) {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the cache here means a failed first fetch still shows the last saved tabs.
        val cacheList = cacheModel.getList(CACHE_HOME_TAB_LIST, EmojTabInfo::class.java)
        putTab(cacheList)
        configModel.registerOnNoticeListener(onNoticeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        configModel.unregisterOnNoticeListener(onNoticeListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isFirstEntry) {
            getTabList()
            isFirstEntry = false
        } else {
            initView()
            refreshNetErrorView()
        }
        // This runs on every view creation, unlike the tab fetch.
        configModel.getHomeConfig()
        configModel.getUnreadCount(object: ResultCallback<Int> {
            override fun onResult(responseCode: Int, count: Int?, desc: String?) {
                if (responseCode == 0) {
                    // Other response codes leave the badge as it was.
                    newsBtn.setCount(count!!)
                }
            }

        })
    }

    /**
     * Rebuilds the list with the fixed home entry first, so after this call the list holds at
     * least one tab and fetched tabs start at index 1. For example, three fetched tabs give four
     * pages.
     */
    private fun putTab(tabList: List<EmojTabInfo>) {
        this.tabList.clear()
        this.tabList.add(EmojTabInfo("首页", "home"))
        this.tabList.addAll(tabList)
        logInfo(TAG, JsonUtil.toJSONArray(this.tabList).toString())
    }

    private fun getTabList() {
        val httpRequest = GetTabListRequester(OnHttpResult<List<EmojTabInfo>>()
                .onResultSuccess { resultInfo ->
                    val value = resultInfo.t
                    // A null result skips initView, so the pager keeps whatever it showed, and the
                    // finish callback still refreshes the error view.
                    if (value != null) {
                        // An empty result keeps the tabs already shown and the cached list.
                        if (value.isNotEmpty()) {
                            putTab(value)
                            cacheModel.putList(CACHE_HOME_TAB_LIST, value)
                        }
                        initView()
                    }
                }
                .onResultFailed {
                    initView()
                }.onHandleFinish {
                    refreshNetErrorView()
                })
        httpRequest.execute()
    }

    /**
     * A size of one means only the fixed home tab is present, so neither the server nor the cache
     * supplied any tabs.
     */
    private fun refreshNetErrorView() {
        netErrorView.visibility = if (this.tabList.isEmpty() || this.tabList.size == 1) View.VISIBLE else View.GONE
    }

    /**
     * setupWithViewPager rebuilds the tabs from the adapter, which supplies no page titles, so the
     * names are set by index afterwards.
     */
    private fun initView() {
        tabLayout.removeAllTabs()
        viewPager.adapter = HomePagerAdapter(this.tabList, childFragmentManager)
        this.tabList.forEach { _ ->
            tabLayout.addTab(tabLayout.newTab())
        }
        tabLayout.setupWithViewPager(viewPager)
        tabList.indices.forEach {
            tabLayout.getTabAt(it)?.setText(this.tabList[it].name)
        }

    }

    /**
     * Tapping the error text retries the same fetch, and a success with tabs hides it again
     * through refreshNetErrorView.
     */
    @OnClick(R.id.net_error)
    private fun onNetErrorClick(view: View) {
        getTabList()
    }

    @OnClick(R.id.search_view)
    private fun onSearchClick(view: View) {
        val context = requireContext()
        // Starts search with a shared-element transition from the search box, using the
        // search_view string as the transition name.
        context.startActivityWithShareElement(getStartSearchIntent(context), searchView, getString(R.string.search_view))
    }

    @OnClick(R.id.btn_news)
    private fun onNewsClick(view: View) {
        startActivity(NoticeListActivity::class.java)
    }

    override fun getLayoutResId(): Int = R.layout.fragment_home

    /**
     * Pages map one to one onto tabList entries, and newHomeItemFragment builds each page from its
     * tab.
     */
    class HomePagerAdapter(private val tabList: List<EmojTabInfo>, fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return newHomeItemFragment(tabList[position])
        }

        override fun getCount(): Int = tabList.size
    }
}
