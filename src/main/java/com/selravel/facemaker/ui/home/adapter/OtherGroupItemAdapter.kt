/*
 * Supplies a paged list of emoji groups for one home tab, and each row shows a title, up to three
 * previews and a more button. onRefresh shows the cached list for the tab url, then requests page
 * 1; on success it stores and shows that list. onLoadMore requests the page after currentPage and
 * appends it. Once either request has a result, the hosting HomeItemAction is told to stop its
 * indicator 500 ms later and has load more switched on or off. Both paths share currentPage.
 */
package com.selravel.facemaker.ui.home.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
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
import com.selravel.facemaker.entity.EmojGroupInfo
import com.selravel.facemaker.entity.EmojTabInfo
import com.selravel.facemaker.model.emoj.GetEmojGroupRequester
import com.selravel.facemaker.ui.emoj.startEmojListActivity
import com.selravel.facemaker.ui.home.HomeItemAction

class OtherGroupItemAdapter(private val tabInfo: EmojTabInfo, val view: HomeItemAction, context: Context) : BaseListAdapter<EmojGroupInfo, OtherGroupItemAdapter.ViewHolder>(context), HomeAdapterAction {

    private val cacheModel by bindModel(SettingCacheModel::class.java)
    /**
     * Previews are decoded as a square a sixth of the screen width wide, so a 1080 px wide screen
     * gives 180 by 180.
     */
    private val imageSize by lazy {
        SystemUtils.getScreenWidth(this.context) / 6
    }

    /**
     * Holds the last page that was loaded. onLoadMore requests currentPage + 1 and moves this
     * forward only when that page has items.
     */
    private var currentPage = 1

    /**
     * The key includes the tab url, so each tab keeps its own list. readFromCache reads the same
     * key back.
     */
    private fun saveToCache(list: List<EmojGroupInfo>) {
        cacheModel.putList("cache_home_emoj_list_${tabInfo.url}", list)
    }

    private fun readFromCache() {
        val list = arrayListOf<EmojGroupInfo>().apply {
            addAll(cacheModel.getList("cache_home_emoj_list_${tabInfo.url}", EmojGroupInfo::class.java))
        }
        setData(list)
    }

    override fun onRefresh() {
        // Cached items are shown at once, before the page-1 request returns, and paging goes on
        // from them even if the request fails.
        readFromCache()
        // This is reset before the request, so load more continues from page 2 of whatever list is
        // shown.
        currentPage = 1
        GetEmojGroupRequester(tabInfo.url, 1, OnHttpResult<List<EmojGroupInfo>>().onPreHandleResult {
            JApp.getHandler().postDelayed({
                view.stopRefresh()
            }, 500)
        }.onResultSuccess {
            currentPage = 1
            // A successful refresh switches load more back on, even if an earlier empty page had
            // turned it off.
            view.setLoadMoreEnable(true)
            saveToCache(it.t)
            setData(it.t)
        }).execute()
    }

    override fun onLoadMore() {
        GetEmojGroupRequester(tabInfo.url, currentPage + 1, OnHttpResult<List<EmojGroupInfo>>().onPreHandleResult {
            JApp.getHandler().postDelayed({
                view.stopLoadMore()
            }, 500)
        }.onResultSuccess {
            // An empty page marks the end of the list. currentPage stays the same and load more is
            // switched off, so no more pages are requested until the next refresh.
            if (it.t!!.isNotEmpty()) {
                ++currentPage
                addData(it.t)
                view.setLoadMoreEnable(true);
            } else {
                ToastUtils.showToast(context.getString(R.string.list_no_data))
                view.setLoadMoreEnable(false);
            }
        }).execute()
    }

    override fun getLayoutId(): Int {
        return R.layout.adapter_home_other_group
    }

    override fun bindView(viewHolder: ViewHolder, data: EmojGroupInfo, position: Int) {
        viewHolder.titleView.text = data.title
        // Every row has three image slots. A slot with no image at its index is hidden along with
        // its gif tag. Tapping an image opens the list activity with the group and that slot's
        // index.
        repeat(3) {
            val iv = viewHolder.imageViewList[it]
            val gifTag = viewHolder.gifTagList[it]
            iv.setOnClickListener { _ ->
                startEmojListActivity(context, data, it)
            }
            val emoj = data.getImageAtPos(it)
            if (emoj != null) {
                iv.visibility = View.VISIBLE
                GlideApp.with(context)
                    .asBitmap()
                    .load(emoj.uri)
                    .placeholder(R.mipmap.ic_image_placeholder)
                    .override(imageSize, imageSize)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .fitCenter()
                    .into(BitmapImageViewTarget(iv))
                // The tag shows only when the uri ends with "gif". The preview itself is loaded as
                // a still bitmap.
                if (emoj.uri?.endsWith("gif") == true) {
                    gifTag.visibility = View.VISIBLE
                } else {
                    gifTag.visibility = View.GONE
                }
            } else {
                iv.visibility = View.GONE
                gifTag.visibility = View.GONE
            }
        }
        // Opens the group's list without a position.
        viewHolder.moreBtn.setOnClickListener {
            startEmojListActivity(context, data)
        }
    }

    class ViewHolder : BaseListAdapter.BaseViewHolder() {
        val titleView: TextView by bindView(R.id.image_group_title)
        val moreBtn: View by bindView(R.id.image_group_more)
        private val image1: ImageView by bindView(R.id.image_group_1)
        private val gifTag1: ImageView by bindView(R.id.gif_tag1)
        private val image2: ImageView by bindView(R.id.image_group_2)
        private val gifTag2: ImageView by bindView(R.id.gif_tag2)
        private val image3: ImageView by bindView(R.id.image_group_3)
        private val gifTag3: ImageView by bindView(R.id.gif_tag3)
        /**
         * These lists are built lazily on first use, in the same slot order as the index used in
         * bindView.
         */
        val imageViewList by lazy { arrayListOf(image1, image2, image3) }
        val gifTagList by lazy { arrayListOf(gifTag1, gifTag2, gifTag3) }
    }
}
