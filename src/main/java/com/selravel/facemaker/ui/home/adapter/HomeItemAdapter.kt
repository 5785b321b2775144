/*
 * Feeds the home screen list: one header row followed by emoji group rows, each drawn by a view
 * holder chosen by item type. onRefresh first shows the cached groups, then requests page 1 of
 * headerInfo.url and, on success, replaces the list and rewrites the cache. onLoadMore appends the
 * next page and tracks currentPage. Both paths call back into the HomeItemAction view to stop the
 * refresh or load-more indicator and to switch load-more on or off. ContentViewHolder draws up to
 * three thumbnails per group, and HeaderViewHolder links the header's two buttons to a QQ group
 * picker and to the tools screen.
 */
package com.selravel.facemaker.ui.home.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.selraren.mobile.jmvclibrary.app.JApp
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selraren.mobile.jmvclibrary.utils.kt.logDebug
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.app
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.entity.EmojGroupInfo
import com.selravel.facemaker.entity.HOME_CONTENT
import com.selravel.facemaker.entity.HOME_HEADER
import com.selravel.facemaker.entity.HomeHeaderInfo
import com.selravel.facemaker.model.config.ConfigModel
import com.selravel.facemaker.model.emoj.GetEmojGroupRequester
import com.selravel.facemaker.model.umeng.UMengModel
import com.selravel.facemaker.ui.emoj.startEmojListActivity
import com.selravel.facemaker.ui.home.HomeItemAction
import com.selravel.facemaker.ui.tools.ToolsActivity
import com.selravel.facemaker.view.dialog.BottomSheetDialog
import com.selravel.mobile.multiitemadapter.library.MultiItem
import com.selravel.mobile.multiitemadapter.library.MultiItemAdapter

/**
 * 列表首页adapter
 */
class HomeItemAdapter(
    val view: HomeItemAction, context: Context
) : MultiItemAdapter(context), HomeAdapterAction {
    /**
     * Registers the two row types this adapter can produce; getViewHolderByItemType must handle
     * every type added here.
     */
    override fun initItemType(typeList: MutableList<Int>?) {
        typeList!!.add(HOME_HEADER)
        typeList.add(HOME_CONTENT)
    }

    /**
     * Maps a row type to its holder class; any type other than HOME_HEADER or HOME_CONTENT throws,
     * so a new item type needs a case here too.
     */
    override fun getViewHolderByItemType(itemType: Int?): Class<out ViewHolder<MultiItem>> {
        return when (itemType) {
            HOME_HEADER -> HeaderViewHolder::class.java
            HOME_CONTENT -> ContentViewHolder::class.java
            else -> throw RuntimeException("未解析的itemType：$itemType")
        }
    }

    private val cacheModel: SettingCacheModel by bindModel(SettingCacheModel::class.java)
    /**
     * Header row placed first in every list built here; its url is both the request path and the
     * suffix of the cache key.
     */
    private val headerInfo = HomeHeaderInfo("home", "/tab/hot")

    /**
     * Last page loaded; onLoadMore asks for currentPage + 1.
     */
    private var currentPage = 1

    /**
     * The key becomes "cache_home_emoj_list_/tab/hot", and it is written only from a page-1
     * refresh, so pages added by onLoadMore are never cached.
     */
    private fun saveToCache(list: List<EmojGroupInfo>) {
        cacheModel.putList("cache_home_emoj_list_${headerInfo.url}", list)
    }

    /**
     * Rebuilds the list as the header plus the cached groups, so the screen has content before the
     * network answers.
     */
    private fun readFromCache() {
        val dataList = arrayListOf<MultiItem>()
        dataList.add(headerInfo)
        dataList.addAll(ArrayList(cacheModel.getList("cache_home_emoj_list_${headerInfo.url}", EmojGroupInfo::class.java)))
        setData(dataList)
    }

    override fun onRefresh() {
        readFromCache()
        // The list is back at the cached page 1, so paging goes on from there even if the request
        // fails.
        currentPage = 1
        // A fresh list that starts with the header, so a successful result replaces the cached
        // rows rather than adding to them.
        val dataList = arrayListOf<MultiItem>()
        dataList.add(headerInfo)
        GetEmojGroupRequester(headerInfo.url, 1, OnHttpResult<List<EmojGroupInfo>>()
            .onPreHandleResult {
                // The indicator stops 500 ms after this callback runs, on the refresh path whether
                // or not the request succeeds.
                JApp.getHandler().postDelayed({
                    view.stopRefresh()
                }, 500)
            }
            .onResultSuccess {
                logDebug("EmojList", JsonUtil.toJSONArray(it.t).toString())
                // Set again here because a load-more that finished while this request was running
                // could have moved it past 1.
                currentPage = 1
                // Load-more is turned back on because an earlier empty page may have switched it
                // off.
                view.setLoadMoreEnable(true)
                dataList.addAll(ArrayList(it.t))
                setData(dataList)
                saveToCache(it.t)
            }
        ).execute()
    }

    override fun onLoadMore() {
        // For example, right after a refresh currentPage is 1, so this asks for page 2.
        GetEmojGroupRequester(headerInfo.url, currentPage + 1, OnHttpResult<List<EmojGroupInfo>>()
            .onPreHandleResult {
                JApp.getHandler().postDelayed({
                    view.stopLoadMore()
                }, 500)
            }
            .onResultSuccess {
                logDebug("EmojList", JsonUtil.toJSONArray(it.t).toString())
                // The page number moves forward only on a non-empty page, so an empty result is
                // not counted.
                if (it.t!!.isNotEmpty()) {
                    currentPage++
                    addData(ArrayList(it.t))
                    view.setLoadMoreEnable(true)
                } else {
                    // An empty page is taken as the end of the list: the user sees a toast, and
                    // load-more stays off until the next successful refresh.
                    ToastUtils.showToast(context.getString(R.string.list_no_data))
                    view.setLoadMoreEnable(false)
                }
            }
        ).execute()
    }

    class ContentViewHolder : ViewHolder<MultiItem>() {

        private val titleView by bindView<TextView>(R.id.image_group_title)

        private val moreBtn by bindView<View>(R.id.image_group_more)

        private val image1 by bindView<ImageView>(R.id.image_group_1)

        private val gifTag1 by bindView<ImageView>(R.id.gif_tag1)

        private val image2 by bindView<ImageView>(R.id.image_group_2)

        private val gifTag2 by bindView<ImageView>(R.id.gif_tag2)

        private val image3 by bindView<ImageView>(R.id.image_group_3)

        private val gifTag3 by bindView<ImageView>(R.id.gif_tag3)

        private val imageViewList by lazy { arrayListOf<ImageView>(image1, image2, image3) }

        private val gifTagList by lazy { arrayListOf<ImageView>(gifTag1, gifTag2, gifTag3) }

        /**
         * One sixth of the screen width in pixels, e.g. 180 on a 1080-pixel-wide screen; Glide
         * loads each thumbnail at that square size.
         */
        private val imageSize: Int by lazy { SystemUtils.getScreenWidth(app) / 6 }

        override fun onBindView(adapter: MultiItemAdapter?, info: MultiItem?, position: Int) {
            val context = adapter!!.context
            (info as EmojGroupInfo?)?.also { groupInfo ->
                titleView.text = groupInfo.title

                // Each group row has three thumbnail slots; visibility and click listeners are set
                // on every bind so a reused holder shows nothing left over from the group it
                // showed before.
                for (i in 0..2) {
                    val imageView = imageViewList[i]
                    val gifTag = gifTagList[i]
                    imageView.setOnClickListener {
                        // Opens the group's list at index i, the slot that was tapped.
                        startEmojListActivity(context, groupInfo, i)
                    }
                    // Null means this slot has no image, and both the slot and its badge are
                    // hidden.
                    val item = groupInfo.getImageAtPos(i)
                    if (item != null) {
                        imageView.visibility = View.VISIBLE
                        GlideApp.with(context)
                            .asBitmap()
                            .load(item.uri)
                            .placeholder(R.mipmap.ic_image_placeholder)
                            .override(imageSize, imageSize)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .fitCenter()
                            .into(BitmapImageViewTarget(imageView))

                        // A plain substring test: a uri that contains "gif" anywhere, not only as
                        // the extension, shows the GIF badge.
                        if (item.uri?.contains("gif") == true) {
                            gifTag.visibility = View.VISIBLE
                        } else {
                            gifTag.visibility = View.GONE
                        }
                    } else {
                        imageView.visibility = View.GONE
                        gifTag.visibility = View.GONE
                    }
                }

                // The more button opens the same group without a start index.
                moreBtn.setOnClickListener {
                    startEmojListActivity(context, groupInfo)
                }
            }
        }

        override fun getLayoutId(): Int = R.layout.adapter_home_content
    }

    class HeaderViewHolder : ViewHolder<MultiItem>() {

        private val umengModel: UMengModel by bindModel(UMengModel::class.java)
        private val configModel: ConfigModel by bindModel(ConfigModel::class.java)

        private val hotContainer by bindView<View>(R.id.hot_container)

        private val iceContainer by bindView<View>(R.id.ice_container)

        override fun onBindView(adapter: MultiItemAdapter?, info: MultiItem?, position: Int) {
            hotContainer.setOnClickListener {
                // The group picker is offered only when QQ is in the installed-app list; otherwise
                // a dialog says QQ is not installed.
                if (umengModel.installAppList.contains(UMengModel.ThirdApp.QQ)) {
                    val builder = BottomSheetDialog.Builder(adapter!!.context)
                        .setTitle("请选择要加入的群")
                    // One sheet entry per configured group; tapping an entry passes that group's
                    // uri to joinQQGroup.
                    configModel.joinGroupList.forEach { joinInfo ->
                        builder.addItem(joinInfo.groupName!!) {
                            umengModel.joinQQGroup(adapter.context, joinInfo.uri!!)
                        }
                    }
                    builder.build().show()
                } else {
                    AlertDialog.Builder(adapter!!.context)
                        .setTitle(R.string.dialog_tips)
                        .setMessage(adapter.context.getString(R.string.dialog_qq_not_install))
                        .setPositiveButton(R.string.dialog_copy_that) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
                }
            }

            // Opens the tools screen, using the adapter's context to start it.
            iceContainer.setOnClickListener {
                val intent = Intent(adapter!!.context, ToolsActivity::class.java)
                adapter.context.startActivity(intent)
            }
        }

        override fun getLayoutId(): Int = R.layout.adapter_home_header
    }
}
