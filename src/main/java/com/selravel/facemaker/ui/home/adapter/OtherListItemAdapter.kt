/*
 * Shows one tab's emoji images as a list, loading pages from the tab's URL and keeping the latest
 * page 1 in a settings cache. onRefresh shows the cached list, then requests page 1; on success it
 * replaces the data and saves it to the cache again. onLoadMore requests the page after
 * currentPage and appends it. Both requests stop the host's indicator 500 ms after their
 * pre-handle callback, and switch load-more on or off through the HomeItemAction. Each row loads
 * its image at a sixth of the screen width and opens a share dialog when tapped.
 */
package com.selravel.facemaker.ui.home.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.selraren.mobile.jmvclibrary.app.JApp
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseListAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.entity.EmojTabInfo
import com.selravel.facemaker.model.emoj.GetEmojListRequester
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.home.HomeItemAction

class OtherListItemAdapter(private val tabInfo: EmojTabInfo, val view: HomeItemAction, context: Context) :
        BaseListAdapter<EmojInfo, OtherListItemAdapter.ViewHolder>(context), HomeAdapterAction {

    /**
     * Holds the per-tab list. The key includes tabInfo.url, so each tab keeps its own cached list.
     */
    private val cacheModel: SettingCacheModel by bindModel(SettingCacheModel::class.java)

    /**
     * Used as Glide's override size, so decoded bitmaps stay small. For example, a 1080 px wide
     * screen gives 180 px.
     */
    private val imageSize: Int by lazy {
        SystemUtils.getScreenWidth(this@OtherListItemAdapter.context) / 6
    }

    /**
     * 上一次数据的页码
     */
    private var currentPage = 1

    /**
     * 将数据保存到缓存
     *
     * @param list 待保存的数据
     */
    private fun saveToCache(list: List<EmojInfo>) {
        // Only page 1 results are saved, so the cache never holds pages added by load-more.
        cacheModel.putList("cache_home_emoj_list_${tabInfo.url}", list)
    }

    /**
     * 读取缓存
     *
     */
    private fun readFromCache() {
        val list = mutableListOf<EmojInfo>()
        list.addAll(cacheModel.getList("cache_home_emoj_list_${tabInfo.url}", EmojInfo::class.java))
        setData(list)
    }


    override fun onRefresh() {
        // The cached list is shown first so the tab is not empty while page 1 loads, and paging
        // goes on from it even if the request fails. A successful response then replaces it.
        readFromCache()
        currentPage = 1
        val requester = GetEmojListRequester(tabInfo.url, 1, OnHttpResult<List<EmojInfo>>()
                .onPreHandleResult {
                    JApp.getHandler().postDelayed({
                        view.stopRefresh()
                    }, 500L)
                }
                .onResultSuccess{
                    // Reset again on success, so a page count advanced while the request ran does
                    // not carry over.
                    currentPage = 1
                    // Turned back on because an earlier empty page may have switched load-more
                    // off.
                    view.setLoadMoreEnable(true)
                    saveToCache(it.t)
                    setData(it.t)
                })
        requester.execute()
    }

    override fun onLoadMore() {
        // currentPage advances only on a non-empty result, so a failed or empty load asks for the
        // same page again. For example, after page 1 this requests 2, and on items currentPage
        // becomes 2.
        val requester = GetEmojListRequester(tabInfo.url, currentPage + 1, OnHttpResult<List<EmojInfo>>()
                .onPreHandleResult {
                    JApp.getHandler().postDelayed({
                        view.stopLoadMore()
                    }, 500L)
                }
                .onResultSuccess{
                    // An empty page counts as the end of the list: a toast is shown and load-more
                    // stays off until a refresh succeeds.
                    if (it.t!!.isNotEmpty()) {
                        currentPage++
                        addData(it.t)
                        view.setLoadMoreEnable(true)
                    } else {
                        ToastUtils.showToast(context.getString(R.string.list_no_data))
                        view.setLoadMoreEnable(false)
                    }
                })
        requester.execute()
    }

    override fun bindView(viewHolder: ViewHolder, data: EmojInfo, position: Int) {
        GlideApp.with(context)
                .asBitmap()
                .load(data.uri)
                .placeholder(R.mipmap.ic_image_placeholder)
                .override(imageSize, imageSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .fitCenter()
                .into(BitmapImageViewTarget(viewHolder.imageView))
        // Set on every bind, replacing the old listener. The dialog gets a one-item list at index
        // 0 and needs the context to be an Activity.
        viewHolder.imageView.setOnClickListener {
            EmojShareDialog(mutableListOf(data), 0, context as Activity).show()
        }
        // The GIF badge depends on "gif" appearing anywhere in the uri. Both branches set
        // visibility because view holders are reused.
        if (data.uri?.contains("gif") == true) {
            viewHolder.gifTag.visibility = View.VISIBLE
        } else {
            viewHolder.gifTag.visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.adapter_home_other_list
    }


    /**
     * Views are bound by id from adapter_home_other_list.
     */
    class ViewHolder : BaseListAdapter.BaseViewHolder() {
        val imageView: ImageView by bindView(R.id.emoj_image)
        val gifTag: ImageView by bindView(R.id.gif_tag)
    }
}
