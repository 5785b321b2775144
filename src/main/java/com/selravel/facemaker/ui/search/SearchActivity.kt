/*
 * Runs a search screen for emoji images. Hot-search tags come from the server and past keywords
 * come from the cache, and both show in an overlay while the search field has focus. Submitting a
 * keyword hides the overlay, requests page 1 and, on success, fills the list and records the
 * keyword in the history. Load-more then fetches later pages for the keyword whose results are
 * shown, tracked in page and shownKeyword. The history list lives in searchHistoryAdapter and is
 * written back to cacheModel after every change. onCreate runs initView, registerListener and
 * initData in that order, so the history is restored before any listener can change it.
 */
package com.selravel.facemaker.ui.search

import android.animation.AnimatorInflater
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.RomUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.view.tagview.CommonTagView
import com.google.android.material.appbar.AppBarLayout
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.search.SearchEmojInfo
import com.selravel.facemaker.entity.search.SearchRankInfo
import com.selravel.facemaker.model.emoj.GetSearchRankListRequester
import com.selravel.facemaker.model.emoj.SearchEmojRequester
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.view.listener.GlideLoadScrollListener
import com.selravel.facemaker.view.search.SimpleSearchListener
import com.selravel.facemaker.view.search.SimpleSearchView
import com.selravel.inject.annotation.OnClick
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.umeng.socialize.UMShareAPI

/**
 * Builds an intent that opens SearchActivity with no extras.
 */
fun getStartSearchIntent(context: Context) = Intent(context, SearchActivity::class.java)

class SearchActivity : UMBaseActivity() {
    private val searchView: SimpleSearchView by bindView(R.id.search_view)
    internal val smartRefreshLayout: SmartRefreshLayout by bindView(R.id.smart_refresh_layout)
    private val listView: AbsListView by bindView(R.id.list_view)
    private val appbarLayout: AppBarLayout by bindView(R.id.appbar_layout)
    private val hotTagView: CommonTagView by bindView(R.id.hot_tag_view)
    private val historyTagView: CommonTagView by bindView(R.id.history_tag_view)
    private val rankContainer: LinearLayout by bindView(R.id.rank_container)
    private val historyContainer: LinearLayout by bindView(R.id.history_container)
    private val tagContainer: FrameLayout by bindView(R.id.tag_container)
    private val progressBar: ContentLoadingProgressBar by bindView(R.id.progress_bar)
    private val noDataView: TextView by bindView(R.id.no_data_view)
    /**当前的页数，默认为1*/
    private var page = 1
    /**当前列表展示的关键字*/
    private var shownKeyword = ""
    /**每一页的大小，默认是20*/
    private val pageSize = 20
    /**数据适配器*/
    private val adapter: SearchAdapter by lazy { SearchAdapter(context) }
    private val cacheModel: SettingCacheModel by bindModel(SettingCacheModel::class.java)
    /**热门搜索*/
    private val searchRankAdapter by lazy { SearchRankAdapter(context, SearchRankAdapter.Type.SEARCH_HOT) }
    /**历史搜索*/
    private val searchHistoryAdapter by lazy { SearchRankAdapter(context, SearchRankAdapter.Type.HISTORY) }
    /**是否同意上榜*/
    private val agreeToRank by lazy {
        // Read once, on first use, with true as the fallback when nothing is stored. Changes to
        // the cached value are not seen while this activity lives.
        cacheModel.getBoolean(CACHE_KEY_AGREE_TO_RANK, true)
    }

    override fun getLayoutResId(): Int {
        // Applies the status-bar change as a side effect every time the base class asks for the
        // layout id.
        doThemeCompatibility()
        return R.layout.activity_search
    }

    private fun doThemeCompatibility() {
        // Below Android N (API 24) the status bar is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return
        }
        RomUtils.clearSemiTransparentStatusBar(window)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        registerListener()
        initData()
    }

    private fun initView() {
        // The saved history is loaded before the tag view is given its adapter, so the saved
        // keywords appear on the first display.
        searchHistoryAdapter.setData(cacheModel.getList(CACHE_KEY_SEARCH_HISTORY, SearchRankInfo::class.java))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appbarLayout.stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.animator.appbar_elevation)
        }
        // The progress bar stays hidden until a search starts.
        progressBar.hide()
        listView.adapter = adapter
        hotTagView.setAdapter(searchRankAdapter)
        historyTagView.setAdapter(searchHistoryAdapter)
    }

    private fun registerListener() {
        // Tapping a hot tag or a history tag puts its keyword in the field and searches it at
        // once. A null keyword becomes an empty string.
        searchRankAdapter.onItemClickListener = {
            searchView.setText(it.keyword ?: "")
            searchFirstPage(it.keyword ?: "")
        }
        searchHistoryAdapter.onItemClickListener = {
            searchView.setText(it.keyword ?: "")
            searchFirstPage(it.keyword ?: "")
        }
        searchHistoryAdapter.onItemDeleteClickListener = {
            deleteTag(it)
        }
        listView.setOnScrollListener(GlideLoadScrollListener(context))
        // Focus on the field opens the tag overlay and losing focus closes it. hideTag also clears
        // focus itself, so closing the overlay in code keeps the field and the overlay in step.
        searchView.searchEdit.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    showTag()
                } else {
                    hideTag()
                }
            }
        })
        // An empty submit only shows a toast. Clearing the text disables load-more and reopens the
        // tags, but the shown results stay in the list.
        searchView.onSearchListener = (
                SimpleSearchListener().onDoSearch {
                    searchFirstPage(it)
                }.onSearchContentEmpty {
                    showToast(getString(R.string.search_key_is_empty))
                }.onClearContent {
                    smartRefreshLayout.setEnableLoadMore(false)
                    showTag()
                }
        )
        smartRefreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadMorePage()
            }
        })
        smartRefreshLayout.setEnableRefresh(false) // 禁止下拉
        smartRefreshLayout.setEnableLoadMore(false)  // 初始状态没有数据
        // A tapped result opens the share dialog with a one-item list, starting at index 0.
        adapter.onItemClickListener = {
            val list = mutableListOf(it.toEmoj())
            EmojShareDialog(list, 0, activity).show()
        }
    }

    private fun refreshTags() {
        // Each tag section is shown only when its adapter has items, so an empty history or rank
        // list leaves no empty heading.
        if (searchRankAdapter.count() == 0) {
            rankContainer.visibility = View.GONE
        } else {
            rankContainer.visibility = View.VISIBLE
        }
        if (searchHistoryAdapter.count() == 0) {
            historyContainer.visibility = View.GONE
        } else {
            historyContainer.visibility = View.VISIBLE
        }
    }

    private fun initData() {
        // A failed rank request is ignored. refreshTags runs in onHandleFinish, so section
        // visibility is updated on both success and failure.
        GetSearchRankListRequester(listener = OnHttpResult<List<SearchRankInfo>>().onResultSuccess {
            searchRankAdapter.setData(it.t)
        }.onResultFailed {

        }.onHandleFinish {
            refreshTags()
        }).execute()
    }

    private fun searchFirstPage(keyword: String) {
        hideTag()
        progressBar.show()
        // Always asks for page 1. page and shownKeyword change only on success, so after a failed
        // new search, load-more still follows the previous keyword.
        SearchEmojRequester(keyword, 1, pageSize, agreeToRank, OnHttpResult<List<SearchEmojInfo>>().onPreHandleResult {
            progressBar.hide()
        }.onResultSuccess {
            page = 1
            shownKeyword = keyword
            addTag(keyword)
            adapter.setData(it.t!!)
            // Load-more is enabled only when a full page came back, because a short page is
            // treated as the last one. For example, 20 items with pageSize 20 enable it, while 13
            // items disable it.
            smartRefreshLayout.setEnableLoadMore(it.t!!.size == pageSize)
        }.onResultFailed {
            // A failure with code -5 (nothing found) still records the keyword in the history and
            // empties the list; other failures only show a toast and keep the list shown.
            if (it.code == -5) {
                addTag(keyword)
                adapter.setData(mutableListOf())
                smartRefreshLayout.setEnableLoadMore(false)
            } else {
                showToast(R.string.result_error_net)
            }
        }.onHandleFinish {
            // The hint follows whatever list is shown now.
            noDataView.visibility = if (adapter.getCount() == 0) View.VISIBLE else View.GONE
        }).execute()
    }

    private fun loadMorePage() {
        // Asks for page + 1, but page only advances on success, so a failed load-more asks for the
        // same page next time. The keyword is the one whose results are shown.
        SearchEmojRequester(shownKeyword, page + 1, pageSize, agreeToRank, OnHttpResult<List<SearchEmojInfo>>().onPreHandleResult {
            // Ends the load-more animation 500 ms later through the activity's handler, whatever
            // the outcome.
            handler.postDelayed({
                smartRefreshLayout.finishLoadMore()
            }, 500L)
        }.onResultSuccess {
            page++
            adapter.addData(it.t!!)
            smartRefreshLayout.setEnableLoadMore(it.t!!.size == pageSize)
        }.onResultFailed {
            // Code -5 on a later page means there are no more results, so load-more is switched
            // off and the user is told.
            if (it.code == -5) {
                smartRefreshLayout.setEnableLoadMore(false)
                showToast(context.getString(R.string.list_no_data))
            } else {
                showToast(R.string.result_error_net)
            }
        }).execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes activity results on to UMShareAPI, so share flows started from the share dialog
        // receive their results.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    @OnClick(R.id.tag_background)
    private fun onTagBackgroundClick(v: View) {
        // Tapping outside the tags closes the overlay. If no results are shown, there is nothing
        // to go back to, so the screen finishes.
        hideTag()
        if (adapter.getCount() == 0) {
            finish()
        }
    }

    @OnClick(R.id.tag_list)
    private fun onTagListClick(v: View) {

    }

    @OnClick(R.id.clear)
    private fun onClearHistory(v: View) {
        // Clearing the history first asks for confirmation. On confirm, the adapter is emptied,
        // the history section is hidden and the empty list is saved to the cache.
        val dialog = AlertDialog.Builder(context).setTitle(R.string.dialog_tips).setMessage(getString(R.string.dialog_search_clear_hint))
                .setPositiveButton(R.string.dialog_sure, DialogInterface.OnClickListener { dialogInterface, which ->
                    dialogInterface.dismiss()
                    searchHistoryAdapter.setData(mutableListOf())
                    refreshTags()
                    cacheModel.putList(CACHE_KEY_SEARCH_HISTORY, searchHistoryAdapter.getData())// 数据更新
                }).setNegativeButton(R.string.dialog_cancel, DialogInterface.OnClickListener { dialogInterface, which ->
                    dialogInterface.dismiss()
                }).create()
        // The dialog can be dismissed with back but not by touching outside it.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    // Opens the overlay and brings up the keyboard on the search field.
    private fun showTag() {
        tagContainer.visibility = View.VISIBLE
        searchView.searchEdit.requestFocus()
        openSoftInput(searchView.searchEdit)
    }

    private fun hideTag() {
        tagContainer.visibility = View.GONE
        searchView.searchEdit.clearFocus()
        hideSoftInput()
    }

    // Records a searched keyword in the history. A keyword already present is left at its current
    // position and nothing is saved.
    private fun addTag(tag: String) {

        searchHistoryAdapter.getData().forEach {
            if (tag == it.keyword) {
                return
            }
        }
        // New keywords go to the front. When this pushes the count past 10, the item at position
        // 10 (the oldest) is removed. For example, 10 tags plus a new one makes 11, then index 10
        // is dropped, so at most 10 remain.
        searchHistoryAdapter.addData(SearchRankInfo(tag, 1), 0)
        if (searchHistoryAdapter.count() > 10) {
            searchHistoryAdapter.removeByPos(10)
        }
        refreshTags()
        cacheModel.putList(CACHE_KEY_SEARCH_HISTORY, searchHistoryAdapter.getData())// 数据更新
    }

    private fun deleteTag(tag: SearchRankInfo) {
        // Removes the tapped history tag, updates section visibility and saves the shorter list.
        searchHistoryAdapter.removeData(tag)
        refreshTags()
        cacheModel.putList(CACHE_KEY_SEARCH_HISTORY, searchHistoryAdapter.getData())// 数据更新
    }

    override fun onBackPressed() {
        // Back closes the tag overlay first and only leaves the screen when the overlay is already
        // hidden.
        if (tagContainer.visibility == View.GONE) {
            super.onBackPressed()
        } else {
            hideTag()
        }
    }

    companion object {
        /**
         * Cache keys shared by every read and write of the rank-consent flag and the search
         * history.
         */
        private const val CACHE_KEY_AGREE_TO_RANK = "cache_agree_to_rank"
        private const val CACHE_KEY_SEARCH_HISTORY = "cache_search_key_history"
    }
}
